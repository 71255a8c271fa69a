/*
 * Binds one string as the text content of its element.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlValue;

final class TextValue {

	@XmlValue
	final String value;

	private TextValue() {
		this(null);
	}

	TextValue(final String value) {
		this.value = value;
	}

}
