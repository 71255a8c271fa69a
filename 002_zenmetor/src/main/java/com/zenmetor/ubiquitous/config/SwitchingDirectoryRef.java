/*
 * Refers to a switching directory by its XML ID through an idref attribute, which JAXB resolves to
 * the object declared elsewhere in the document.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlIDREF;

class SwitchingDirectoryRef {

	@XmlIDREF
	@XmlAttribute(name = "idref")
	SwitchingDirectory switchingDirectory;

	private SwitchingDirectoryRef() {
		this(null);
	}

	SwitchingDirectoryRef(final SwitchingDirectory switchingDirectory) {
		this.switchingDirectory = switchingDirectory;
	}

}
