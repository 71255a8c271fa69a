/*
 * JAXB holder for a list of certificate strings, each written as a certificate element.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

import java.util.ArrayList;
import java.util.List;

final class CertificateListValue {
    @XmlElements({
        @XmlElement(name = "certificate", type = String.class),
    })
    protected List<String> certificates;

    /**
     * The JAXB constructor starts with an empty mutable list. The other constructor keeps the
     * given list as is, without copying it.
     */
    private CertificateListValue() { this(new ArrayList<String>()); }
    CertificateListValue(List<String> certificates) { this.certificates = certificates; }
}
