/*
 * JAXB adapter that writes EncryptionSettings inside an EncryptionConfiguration wrapper and
 * unwraps them on read through getEncryption.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

final class EncryptionSettingsAdapter extends XmlAdapter<EncryptionConfiguration, EncryptionSettings> {

	@Override
	public EncryptionSettings unmarshal(final EncryptionConfiguration value) {
		return value.getEncryption();
	}

	@Override
	public EncryptionConfiguration marshal(final EncryptionSettings value) {
		return new EncryptionConfiguration(value);
	}

}
