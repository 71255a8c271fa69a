package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

public final class ErrorResponse extends ValidationResult {
    public Set<ErrorMessage> errors;

    @JsonCreator
    public ErrorResponse(@JsonProperty(value="errors") final Set<ErrorMessage> errors) {
        super(false);
        this.errors = Objects.requireNonNull(errors);
    }

    public ErrorResponse() {
        this(Collections.emptySet());
    }

    public ErrorResponse(final ErrorMessage error) {
        this(Set.of(error));
    }

    public ErrorResponse(final String error) {
        this(new ErrorMessage(error));
    }
}
