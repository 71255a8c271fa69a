package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SystemHealth implements ApiModel {
    @JsonProperty
    public ConnectivityHealth connectivity;

    @JsonProperty
    public CpuHealth cpu;

    @JsonProperty
    public MemoryHealth memory;

    @JsonProperty
    public DiskHealth disk;
}
