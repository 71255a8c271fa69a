/*
 * JSON pair of a request id and its token, both plain strings.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RequestHandle {

    @JsonProperty
    public String id;

    @JsonProperty
    public String requestToken;
}
