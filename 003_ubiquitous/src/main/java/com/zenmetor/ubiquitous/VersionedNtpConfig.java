/*
 * Jackson-bound wrapper pairing NtpSettings with an integer version. The constructor stores
 * whatever version the JSON holds without comparing it with schemaVersion; a missing "version"
 * arrives as 0 under Jackson's default settings, and a missing "ntpSettings" as null.
 */
package com.zenmetor.ubiquitous;

public final class VersionedNtpConfig {
    
    @com.fasterxml.jackson.annotation.JsonInclude
    @com.fasterxml.jackson.annotation.JsonProperty("version")
    public int version;

    @com.fasterxml.jackson.annotation.JsonInclude
    @com.fasterxml.jackson.annotation.JsonProperty("ntpSettings")
    public NtpSettings ntpSettings;

    /**
     * Private and static, so Jackson neither reads nor writes it.
     */
    private static final int schemaVersion = 1;

    @com.fasterxml.jackson.annotation.JsonCreator
    public VersionedNtpConfig(
            @com.fasterxml.jackson.annotation.JsonProperty("version") final int version,
            @com.fasterxml.jackson.annotation.JsonProperty("ntpSettings") final NtpSettings ntpSettings) {
        
        this.version = version;
        this.ntpSettings = ntpSettings;
    }
}
