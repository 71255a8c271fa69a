/*
 * Carries an export's version string and two raw byte payloads between callers and PackageCipher,
 * which reads the package-private fields directly when encrypting and builds a new instance when
 * decrypting. All three values must be non-null, and the getters hand out the stored arrays
 * themselves.
 */
package com.zenmetor.ubiquitous.certificate;

import java.util.Objects;

/**
 * The version, appliance settings and configuration carried in an export package.
 *
 */
public final class ExportBundle {
    final String version;
    final byte[] applianceSettings;
    final byte[] configuration;

    public ExportBundle(final String version, final byte[] applianceSettings, final byte[] configuration) {
        this.version = Objects.requireNonNull(version);
        this.applianceSettings = Objects.requireNonNull(applianceSettings);
        this.configuration = Objects.requireNonNull(configuration);
    }

    public String getVersion() {
        return version;
    }

    public byte[] getApplianceSettings() {
        return applianceSettings;
    }

    public byte[] getConfiguration() {
        return configuration;
    }
}
