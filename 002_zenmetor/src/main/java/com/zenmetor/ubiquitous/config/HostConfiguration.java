/*
 * Holds a host name, port and encryption settings read from XML, with the encryption element
 * converted by EncryptionSettingsAdapter, and compares all three values for equality.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.NONE)
public final class HostConfiguration {
	
	@XmlElement(name = "host")		
	private final String host;
	
	@XmlElement(name = "port")
	private final Integer port;
	
	@XmlElement(name = "encryption")
	@XmlJavaTypeAdapter(EncryptionSettingsAdapter.class)
	private final EncryptionSettings encryption;
	
	/**
	 * For JAXB; the public constructor doesn't check for null either, so any field may end up
	 * null.
	 */
	private HostConfiguration() {
		this.host = null;
		this.port = null;
		this.encryption = null;
	}

	public HostConfiguration(String host, Integer port, EncryptionSettings encryption) {
		this.host = host;
		this.port = port;
		this.encryption = encryption;
	}
	
	public String getHost() {
		return host;
	}
	
	/**
	 * Unboxes the stored Integer, so a missing port surfaces here as a NullPointerException.
	 */
	public int getPort() {
		return port;
	}
	
	public EncryptionSettings getEncryption() {
		return encryption;
	}
	
	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		} else if (!(object instanceof HostConfiguration)) {
			return false;
		}
		final HostConfiguration that = (HostConfiguration) object;
		// The int from getPort is boxed back to Integer, so ports compare by number; a null field
		// on this side throws instead of returning false.
		return this.host.equals(that.getHost()) && this.port.equals(that.getPort()) && this.encryption.equals(that.getEncryption());
	}
}
