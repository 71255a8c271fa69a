package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

import java.util.ArrayList;
import java.util.List;

final class CertificateList {
    @XmlElements({
        @XmlElement(name = "certificate", type = String.class),
    })
    protected List<String> certificates;

    private CertificateList() { this(new ArrayList<String>()); }
    CertificateList(List<String> certificates) { this.certificates = certificates; }
}
