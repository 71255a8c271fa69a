/*
 * Wraps a single username, which Jackson fills through the constructor from the JSON key
 * "username"; a missing key leaves it null.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UsernameRequest implements ConfigEntity {

    public String username;

    @JsonCreator
    public UsernameRequest(
            @JsonProperty("username") String username) {
        this.username = username;
    }
}
