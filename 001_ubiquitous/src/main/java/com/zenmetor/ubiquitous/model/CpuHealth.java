/*
 * CPU health result that pairs the nominal flag with a load value, both set by Jackson through the
 * constructor.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CpuHealth extends HealthStatus {

    @JsonProperty
    public double load;

    @JsonCreator
    public CpuHealth(@JsonProperty("nominal") boolean nominal, @JsonProperty("load") double load) {
        super(nominal);
        this.load = load;
    }
}
