/*
 * JSON request body with a single username field, the same shape as UsernameRequest.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UsernameOnlyRequest {

    @JsonProperty
    public String username;
}
