/*
 * JSON request body with a username, client IP address and locale string, none checked here.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserLocaleRequest {

    @JsonProperty
    public String username;

    @JsonProperty
    public String ipAddress;

    @JsonProperty
    public String localeStr;
}
