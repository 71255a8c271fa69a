/*
 * Maps a ServerTransport to and from a TransportHolder for XML. Marshal wraps even a null
 * transport.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

final class TransportAdapter extends XmlAdapter<TransportHolder, ServerTransport> {

	@Override
	public ServerTransport unmarshal(final TransportHolder value) {
		return value.getTransport();
	}

	@Override
	public TransportHolder marshal(final ServerTransport value) {
		return new TransportHolder(value);
	}

}
