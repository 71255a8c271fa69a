/*
 * A message made of a primary and a secondary text, each in its own element.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;

public class TwoPartMessage implements Message {

	@XmlElement(name = "primaryMessage")
	private final String primaryMessage;

	@XmlElement(name = "secondaryMessage")
	private final String secondaryMessage;

	/**
	 * For JAXB; the public constructor requires both parts to be non-null, but unmarshalling
	 * leaves a part null if its element is missing.
	 */
	private TwoPartMessage() {
		this.primaryMessage = null;
		this.secondaryMessage = null;
	}

	public TwoPartMessage(final String primaryMessage, final String secondaryMessage) {
		this.primaryMessage = Objects.requireNonNull(primaryMessage);
		this.secondaryMessage = Objects.requireNonNull(secondaryMessage);
	}

	public String getPrimaryMessage() {
		return primaryMessage;
	}

	public String getSecondaryMessage() {
		return secondaryMessage;
	}

}
