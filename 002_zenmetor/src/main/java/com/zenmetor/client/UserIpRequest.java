/*
 * JSON request body carrying only a username and client IP address.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserIpRequest {

    @JsonProperty
    public String username;

    @JsonProperty
    public String ipAddress;
}
