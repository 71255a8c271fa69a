/*
 * Wraps one EncryptionSettings value whose concrete type JAXB picks from the element name: "none",
 * "ssl" or "starttls" map to NoCertificates, LdapsSettings and StartTlsSettings.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

final class EncryptionConfiguration {
	
	@XmlElements( {
			@XmlElement(name = "none", type = NoCertificates.class),
			@XmlElement(name = "ssl", type = LdapsSettings.class),
			@XmlElement(name = "starttls", type = StartTlsSettings.class)
	} )
	private final EncryptionSettings encryption;
	
	/**
	 * Kept for reflective instantiation by JAXB, since nothing in the class calls it.
	 */
	@SuppressWarnings("unused")
	private EncryptionConfiguration() {
		this.encryption = null;
	}
	
	EncryptionConfiguration(EncryptionSettings encryption) {
		this.encryption = encryption;
	}
	
	public EncryptionSettings getEncryption() {
		return encryption;
	}
	
}
