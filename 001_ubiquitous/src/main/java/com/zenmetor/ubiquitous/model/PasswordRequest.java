/*
 * Request body for setting a password: both fields must be non-blank in PasswordGroup, and the
 * class-level PasswordsMatch constraint runs in the same group.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.model.group.PasswordGroup;
import com.zenmetor.ubiquitous.model.validation.PasswordsMatch;

import jakarta.validation.constraints.NotBlank;

@PasswordsMatch(groups = PasswordGroup.class)
public class PasswordRequest implements ConfigEntity {
    @NotBlank(groups = {PasswordGroup.class}, message = "Password is required.")
    public String password;
    @NotBlank(groups = {PasswordGroup.class}, message = "Password Confirmation is required.")
    public String passwordConfirmation;

}
