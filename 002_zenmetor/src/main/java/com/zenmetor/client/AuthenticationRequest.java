/*
 * Mutable JSON request body for authentication, nesting the user as a UserRef object with codes,
 * client IP, locale and number-matching fields.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthenticationRequest {

    @JsonProperty
    public UserRef user;

    @JsonProperty
    public String bypasscode;

    @JsonProperty
    public String otp;

    @JsonProperty
    public String ipAddress;

    @JsonProperty
    public String passcodeGridChallengeResponse;

    @JsonProperty
    public String localeStr;

    @JsonProperty
    public String matchingNumberSuggestion;

    /**
     * Primitive boolean, so it is written as false when never set.
     */
    @JsonProperty
    public boolean pushNumberEnabled;
}
