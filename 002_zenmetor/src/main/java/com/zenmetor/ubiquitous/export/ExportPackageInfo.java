package com.zenmetor.ubiquitous.export;

import com.zenmetor.ubiquitous.config.UbiquitousConfig;

/**
 * An opened export package, under the accessor names 001 calls: a() the version that exported it,
 * b() its appliance settings, c() its configuration.
 */
public record ExportPackageInfo(String a, byte[] b, UbiquitousConfig c) {
}
