/*
 * JSON request body with a single username field, identical in shape to UsernameOnlyRequest.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UsernameRequest {

    @JsonProperty
    public String username;
}
