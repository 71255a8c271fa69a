/*
 * Opens an export package in two steps. ExportPackageCipher decrypts the bytes with the password
 * into a bundle, and ConfigReader then parses the bundle's configuration bytes. The version,
 * appliance settings and parsed configuration are returned together.
 */
package com.zenmetor.ubiquitous.export;

import com.zenmetor.ubiquitous.config.ConfigReader;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.crypto.ExportBundle;
import com.zenmetor.ubiquitous.crypto.ExportPackageCipher;
import com.zenmetor.ubiquitous.export.ExportHelper.ExportHelperException;

import java.io.ByteArrayInputStream;

public final class PackageParser {
  private PackageParser() {}

  /** Decrypts an export package with its password and reads the configuration it carries. */
  public static ExportPackageInfo parse(byte[] bytes, String password) throws ExportHelperException {
    // Decryption must come first, because the configuration bytes exist only inside the decrypted
    // bundle.
    ExportBundle bundle = ExportPackageCipher.decrypt(bytes, password);
    try {
      var configuration = new ConfigReader().readConfiguration(new ByteArrayInputStream(bundle.getConfiguration()));
      return new ExportPackageInfo(bundle.getVersion(), bundle.getApplianceSettings(), configuration);
    } catch (ConfigurationException e) {
      // Wrapped so that parse declares a single checked type, with the ConfigurationException kept
      // as the cause.
      throw new ExportHelperException(e);
    }
  }
}
