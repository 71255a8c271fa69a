/*
 * A message with one text, bound to a message element; unlike TwoPartMessage, its constructor
 * accepts null.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;

public class SingleMessage implements Message {

	@XmlElement(name = "message")
	private final String message;

	private SingleMessage() {
		this.message = null;
	}

	public SingleMessage(final String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

}
