/*
 * JAXB adapter that swaps a ClientConfig for a DirectoryReferenceHolder when writing XML and takes
 * the holder's reference field back out when reading. A null ClientConfig marshals to null.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

final class ClientConfigReferenceAdapter extends XmlAdapter<DirectoryReferenceHolder, ClientConfig> {

	@Override
	public ClientConfig unmarshal(final DirectoryReferenceHolder value) {
		return value.reference;
	}

	@Override
	public DirectoryReferenceHolder marshal(final ClientConfig value) {
		return value == null ? null : new DirectoryReferenceHolder(value);
	}

}
