/*
 * Result carrying one message string; the single constructor always marks it unsuccessful,
 * including when Jackson builds it.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class MessageResult extends Result {
    public String message;

    @JsonCreator
    public MessageResult(@JsonProperty(value="message") final String message) {
        super(false);
        this.message = message;
    }
}
