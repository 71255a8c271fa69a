/*
 * The transport-security variant with no encryption. It holds no state and maps to and from
 * NoCertificates.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.config.EncryptionSettings;
import com.zenmetor.ubiquitous.config.NoCertificates;

public class NoneSecurity extends TransportSecurity {

	public NoneSecurity() {}

	/**
	 * The configuration argument is not read, because there is nothing to copy.
	 */
	public static NoneSecurity fromConfiguration(final NoCertificates configuration) {
		return new NoneSecurity();
	}

    @Override
	public EncryptionSettings toConfiguration() {
		return new NoCertificates();
	}

}
