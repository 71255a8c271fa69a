/*
 * JSON object wrapping only a username, nested inside the authentication request.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserRef {

    @JsonProperty
    public String username;
}
