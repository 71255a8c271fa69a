/*
 * Holder that JAXB writes as an element with an idref attribute, resolved on read to the
 * LdapDirectory with that XML ID.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlIDREF;

class DirectoryWrapper {

	@XmlIDREF
	@XmlAttribute(name = "idref")
	LdapDirectory directory;

	private DirectoryWrapper() {
		this(null);
	}

	DirectoryWrapper(final LdapDirectory directory) {
		this.directory = directory;
	}

}
