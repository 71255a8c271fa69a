/*
 * Collects the connectivity, CPU, memory and disk health results into one object that Jackson
 * serializes field by field.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SystemHealth implements ConfigEntity {
    @JsonProperty
    public ConnectivityHealth connectivity;

    @JsonProperty
    public CpuHealth cpu;

    @JsonProperty
    public MemoryHealth memory;

    @JsonProperty
    public DiskHealth disk;
}
