/*
 * Jackson-bound NTP settings, an enabled flag and server names. Reading fills them through the
 * annotated constructor, and writing uses the public fields. JsonInclude with no value means both
 * are written even when servers is null, which is also what a missing "servers" property gives.
 */
package com.zenmetor.ubiquitous;

public final class NtpSettings {
    @com.fasterxml.jackson.annotation.JsonInclude
    @com.fasterxml.jackson.annotation.JsonProperty("enabled")
    public boolean enabled;

    @com.fasterxml.jackson.annotation.JsonInclude
    @com.fasterxml.jackson.annotation.JsonProperty("servers")
    public java.util.List<String> servers;

    @com.fasterxml.jackson.annotation.JsonCreator
    public NtpSettings(
            @com.fasterxml.jackson.annotation.JsonProperty("enabled") final boolean enabled,
            @com.fasterxml.jackson.annotation.JsonProperty("servers") final java.util.List<String> servers) {
        this.enabled = enabled;
        this.servers = servers;
    }
}
