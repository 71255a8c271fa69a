/*
 * Holds a new password and its confirmation. Under PasswordChangeGroup each must be non-blank, and
 * the class-level PasswordsMatch constraint checks the pair together.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.validation.PasswordsMatch;
import com.zenmetor.ubiquitous.api.config.groups.PasswordChangeGroup;

import jakarta.validation.constraints.NotBlank;

@PasswordsMatch(groups = { PasswordChangeGroup.class })
public class PasswordChange implements ApiModel {
    @NotBlank(message = "Password is required.", groups = { PasswordChangeGroup.class })
    public String password;

    @NotBlank(message = "Password Confirmation is required.", groups = { PasswordChangeGroup.class })
    public String passwordConfirmation;
}
