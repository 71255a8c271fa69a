/*
 * Unsuccessful result carrying a set of error details. Every constructor ends in the JSON creator,
 * which fixes success to false and rejects a null set with NullPointerException; the no-argument
 * form gives an empty set.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

public final class ErrorsResult extends Result {
    public Set<ErrorDetail> errors;

    @JsonCreator
    public ErrorsResult(@JsonProperty(value="errors") final Set<ErrorDetail> errors) {
        super(false);
        this.errors = Objects.requireNonNull(errors);
    }

    public ErrorsResult() {
        this(Collections.emptySet());
    }

    public ErrorsResult(final ErrorDetail error) {
        this(Set.of(error));
    }

    public ErrorsResult(final String error) {
        this(new ErrorDetail(error));
    }
}
