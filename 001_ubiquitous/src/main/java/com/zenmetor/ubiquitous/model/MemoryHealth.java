/*
 * Memory health result that pairs the nominal flag with total and free amounts. Jackson sets all
 * three through the constructor, which stores them as given.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MemoryHealth extends HealthStatus {

    @JsonProperty
    public long total;

    @JsonProperty
    public long free;

    @JsonCreator
    public MemoryHealth(@JsonProperty("nominal") boolean nominal,
                        @JsonProperty("total") long total,
                        @JsonProperty("free") long free) {
        super(nominal);
        this.total = total;
        this.free = free;
    }
}
