/*
 * Carries the failed-login lockout settings of a RADIUS server in the API model and converts them
 * to and from RateLimitConfig. fromConfiguration reads a stored RateLimitConfig into a new
 * instance, toConfiguration builds a new RateLimitConfig from the fields, and with fills the same
 * fields from arguments. Its constraints run only in the ChallengeCreateChecks and ChallengeGroup
 * groups.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.config.RateLimitConfig;
import com.zenmetor.ubiquitous.model.validation.ValidIpAddress;
import com.zenmetor.ubiquitous.api.model.constraints.ValidLockoutPolicy;
import com.zenmetor.ubiquitous.api.model.constraints.ValidName;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

/**
 * The class-level ValidLockoutPolicy check runs in the same two groups as the field constraints;
 * the three Integer fields have no field-level constraints of their own.
 */
@ValidLockoutPolicy(groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
public class FailedLoginPolicy {
    @NotNull(groups = {ChallengeCreateChecks.class, ChallengeGroup.class}, message = "RADIUS Attribute Name is invalid")
    @ValidName(groups = {ChallengeCreateChecks.class, ChallengeGroup.class}, message = "RADIUS Attribute Name is invalid")
    public String radiusAttributeName;
    // Boxed Integers, so a null value passes unchanged between JSON and RateLimitConfig
    // in both directions.
    public Integer failedLoginAttempts;
    public Integer blockTimeWindow;
    public Integer blockDuration;
    public boolean ignoreEmptyPassword;
    // A null list fails NotNull, but an empty list passes because Size sets only max = 25; 26
    // entries fail. Each entry is checked by ValidIpAddress.
    @NotNull(groups = {ChallengeCreateChecks.class, ChallengeGroup.class}, message = "IP Address Allow List is invalid")
    @Size(max = 25, message = "There must be at most 25 IPv4 addresses in the allow list", groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
    public List<@ValidIpAddress(groups = {ChallengeCreateChecks.class, ChallengeGroup.class}, message = "The allowed IP address must be a valid IPv4 address or IPv4 CIDR block") String> allowedIpAddresses;

    // Assigns each argument as given, with no checks; the list reference is stored as passed, so
    // later changes to that list show here.
    public static FailedLoginPolicy with(String radiusAttributeName, Integer failedLoginAttempts, Integer blockTimeWindow, Integer blockDuration, boolean ignoreEmptyPassword, List<String> allowedIpAddresses) {
        var blockFailedLogins = new FailedLoginPolicy();
        blockFailedLogins.radiusAttributeName = radiusAttributeName;
        blockFailedLogins.failedLoginAttempts = failedLoginAttempts;
        blockFailedLogins.blockTimeWindow = blockTimeWindow;
        blockFailedLogins.blockDuration = blockDuration;
        blockFailedLogins.ignoreEmptyPassword = ignoreEmptyPassword;
        blockFailedLogins.allowedIpAddresses = allowedIpAddresses;
        return blockFailedLogins;
    }

    // Maps maxAttempts to failedLoginAttempts, windowSeconds to blockTimeWindow, lockoutSeconds to
    // blockDuration and isUnauthenticatedSigninAllowed to ignoreEmptyPassword.
    public static FailedLoginPolicy fromConfiguration(RateLimitConfig failedLoginConfiguration) {
        var blockFailedLogins = new FailedLoginPolicy();
        blockFailedLogins.radiusAttributeName = failedLoginConfiguration.getAttributeName();
        blockFailedLogins.failedLoginAttempts = failedLoginConfiguration.maxAttempts();
        blockFailedLogins.blockTimeWindow = failedLoginConfiguration.windowSeconds();
        blockFailedLogins.blockDuration = failedLoginConfiguration.lockoutSeconds();
        blockFailedLogins.ignoreEmptyPassword = failedLoginConfiguration.isUnauthenticatedSigninAllowed();
        blockFailedLogins.allowedIpAddresses = failedLoginConfiguration.getAllowList();
        return blockFailedLogins;
    }

    // Arguments go in the same positional order as with(); swapping two of the Integers would
    // still compile but mix up attempts, window and duration.
    public RateLimitConfig toConfiguration() {
        return new RateLimitConfig(radiusAttributeName, failedLoginAttempts, blockTimeWindow, blockDuration, ignoreEmptyPassword, allowedIpAddresses);
    }

}
