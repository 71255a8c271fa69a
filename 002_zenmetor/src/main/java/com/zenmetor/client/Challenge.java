/*
 * JSON wrapper holding a single string under the key challenge.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Challenge {

    @JsonProperty
    public String challenge;
}
