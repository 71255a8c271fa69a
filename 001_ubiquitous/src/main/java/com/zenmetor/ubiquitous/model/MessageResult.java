package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class MessageResponse extends ValidationResult {
    public String message;

    @JsonCreator
    public MessageResponse(@JsonProperty(value="message") final String message) {
        super(false);
        this.message = message;
    }
}
