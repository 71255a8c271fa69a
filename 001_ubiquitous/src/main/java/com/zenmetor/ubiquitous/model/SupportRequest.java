/*
 * Form data for a support request. Issue, description and email are required, and phone number
 * format is checked, but all of these rules run only under SupportRequestChecks. The boolean flags
 * default to false when they are absent.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.constraints.PhoneNumberConstraint;
import com.zenmetor.ubiquitous.api.model.group.SupportRequestChecks;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

public class SupportRequest implements ConfigEntity {

	@NotBlank(message = "Issue is required.", groups = SupportRequestChecks.class)
	public String issue;

	@NotBlank(message = "Description is required.", groups = SupportRequestChecks.class)
	public String description;

	public boolean status;
	public boolean version;

	@NotEmpty(message = "Email is required.", groups = SupportRequestChecks.class)
	@Email(message = "Email is not valid.", groups = SupportRequestChecks.class)
	public String email;

	@PhoneNumberConstraint(groups = SupportRequestChecks.class)
	public String phoneNumber;
	public boolean supportSnapshot;

}
