/*
 * Points at one RadiusDirectory, written as an idref attribute. When read, it resolves to the
 * object whose @XmlID value matches.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlIDREF;

class DirectoryReference {
    @XmlIDREF
    @XmlAttribute(name = "idref")
    RadiusDirectory directory;

    private DirectoryReference() { this(null); }
    DirectoryReference(RadiusDirectory directory) { this.directory = directory; }
}
