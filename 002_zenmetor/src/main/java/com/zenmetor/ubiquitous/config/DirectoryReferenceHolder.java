/*
 * Holds a ClientConfig that JAXB writes as an idref attribute. On reading, JAXB resolves that
 * attribute to the object carrying the matching XML ID.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlIDREF;

class DirectoryReferenceHolder {

    @XmlIDREF
    @XmlAttribute(name = "idref")
    ClientConfig reference;

    @SuppressWarnings("unused") // used by jaxb
    private DirectoryReferenceHolder() {
        this(null);
    }

    DirectoryReferenceHolder(ClientConfig directory) {
        this.reference = directory;
    }

}
