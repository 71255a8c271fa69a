/*
 * Request body holding a single username, read by Jackson from the "username" key; an absent key
 * leaves it null.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UsernameRequest implements ApiModel {
    public String username;

    @JsonCreator
    public UsernameRequest(@JsonProperty(value="username") final String username) {
        this.username = username;
    }
}
