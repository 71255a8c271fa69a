package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.config.CertificateSelection;
import com.zenmetor.ubiquitous.config.NoneSecurityConfiguration;

public class NoneSecurity extends TransportSecurity {

	public NoneSecurity() {}

	public static NoneSecurity fromConfiguration(final NoneSecurityConfiguration configuration) {
		return new NoneSecurity();
	}

    @Override
	public CertificateSelection toConfiguration() {
		return new NoneSecurityConfiguration();
	}

}
