/*
 * Jackson-mapped JSON form of an export bundle. ExportPackageCipher fills the two payload fields
 * with Base64 text and serializes this object before encryption, then reads it back after
 * decryption.
 */
package com.zenmetor.ubiquitous.crypto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class ExportDocument {
  /**
   * Jackson builds instances through this constructor, binding each JSON property by name; a
   * missing property arrives as null.
   */
  @JsonCreator
  public ExportDocument(
      @JsonProperty("version") String version,
      @JsonProperty("applianceSettings") String applianceSettings,
      @JsonProperty("configuration") String configuration) {

    this.version = version;
    this.applianceSettings = applianceSettings;
    this.configuration = configuration;
  }

  @JsonInclude
  @JsonProperty("version")
  public String version;

  @JsonInclude
  @JsonProperty("applianceSettings")
  public String applianceSettings;

  @JsonInclude
  @JsonProperty("configuration")
  public String configuration;
}
