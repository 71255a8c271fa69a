/*
 * Refers to a fallback directory by its XML ID through an idref attribute, so JAXB resolves it to
 * the object declared elsewhere in the document.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlIDREF;

class FallbackDirectoryRef {

	@XmlIDREF
	@XmlAttribute(name = "idref")
	FallbackDirectory fallbackDirectory;

	private FallbackDirectoryRef() {
		this(null);
	}

	FallbackDirectoryRef(final FallbackDirectory fallbackDirectory) {
		this.fallbackDirectory = fallbackDirectory;
	}

}
