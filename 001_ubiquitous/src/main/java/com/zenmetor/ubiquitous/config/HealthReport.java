/*
 * Groups the connectivity, CPU, memory and disk statuses into one JSON health report, each a
 * ComponentStatus subtype.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HealthReport implements ApiModel {
	@JsonProperty
	public ConnectivityStatus connectivity;

	@JsonProperty
	public CpuStatus cpu;

	@JsonProperty
	public MemoryStatus memory;

	@JsonProperty
	public DiskStatus disk;
}
