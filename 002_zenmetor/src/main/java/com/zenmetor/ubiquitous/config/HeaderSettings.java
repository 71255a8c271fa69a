/*
 * Header settings holding one userAttributeName element. JAXB is the only thing that sets the
 * field, so an instance built without it has a null name.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public final class HeaderSettings {

	@XmlElement(name = "userAttributeName")
	private final String userAttributeName;

	HeaderSettings() {
		this.userAttributeName = null;
	}

	public String getUserAttributeName() {
		return userAttributeName;
	}

}
