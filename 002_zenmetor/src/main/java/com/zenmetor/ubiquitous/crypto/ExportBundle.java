/*
 * Holds a version string and two byte payloads, all required to be non-null; the getters return
 * the stored arrays themselves, not copies.
 */
package com.zenmetor.ubiquitous.crypto;

import java.util.Objects;

public final class ExportBundle {
  public ExportBundle(String version, byte[] applianceSettings, byte[] configuration) {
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

  /**
   * These are package-private, so ExportPackageCipher.encrypt reads them directly.
   */
  final String version;
  final byte[] applianceSettings;
  final byte[] configuration;
}
