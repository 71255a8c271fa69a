/*
 * List of client certificates, written as one client element per entry.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

@XmlAccessorType(XmlAccessType.NONE)
public final class ClientCertificates {

	@XmlElement(name = "client")
	private final List<ClientCertificate> entries;

	private ClientCertificates() {
		this.entries = null;
	}

	public ClientCertificates(final List<ClientCertificate> entries) {
		// List.copyOf makes an unmodifiable copy and throws on a null list or a null entry, so
		// later changes to the caller's list do not show here.
		this.entries = List.copyOf(entries);
	}

	public List<ClientCertificate> getEntries() {
		return entries;
	}

}
