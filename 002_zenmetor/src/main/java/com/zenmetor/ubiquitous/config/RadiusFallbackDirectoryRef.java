/*
 * Holder written as an element whose idref attribute JAXB resolves to the FallbackDirectoryRef2
 * that carries that XML ID.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlIDREF;

class RadiusFallbackDirectoryRef {

	@XmlIDREF
	@XmlAttribute(name = "idref")
	FallbackDirectoryRef2 fallbackDirectory;

	private RadiusFallbackDirectoryRef() {
		this(null);
	}

	RadiusFallbackDirectoryRef(final FallbackDirectoryRef2 fallbackDirectory) {
		this.fallbackDirectory = fallbackDirectory;
	}

}
