/*
 * Represents the "no encryption" choice, which carries no fields, so both conversions only create
 * an empty object of the other type.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.model.NoEncryptionConfiguration;
import com.zenmetor.ubiquitous.model.CertificateTrustInfo;

public class NoEncryptionDto extends EncryptionDto {
	
	public static NoEncryptionDto fromConfiguration(NoEncryptionConfiguration trustConf) {
		return new NoEncryptionDto();
	}
	
	@Override
	public CertificateTrustInfo toConfiguration() {
		return new NoEncryptionConfiguration();
	}

}
