package com.zenmetor.ubiquitous.export;

import com.zenmetor.ubiquitous.config.UbiquitousConfig;

/**
 * An opened export package: the version that exported it, its appliance settings and its configuration.
 */
public record ExportPackageInfo(String version, byte[] applianceSettings, UbiquitousConfig config) {
}
