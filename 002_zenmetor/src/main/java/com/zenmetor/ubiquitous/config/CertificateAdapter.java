/*
 * JAXB adapter that turns the text held in a TextValue into an X509Certificate and back. It leaves
 * the text format to CertificateDecoder and CertificateEncoder, and creates a fresh codec for each
 * call.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.keys.CertificateDecoder;
import com.zenmetor.ubiquitous.keys.CertificateEncoder;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.security.cert.X509Certificate;

final class CertificateAdapter extends XmlAdapter<TextValue, X509Certificate> {

    @Override
    public X509Certificate unmarshal(TextValue value) throws Exception {
        return new CertificateDecoder().decode(value.value);
    }

    @Override
    public TextValue marshal(X509Certificate cert) throws Exception {
        return new TextValue(new CertificateEncoder().encode(cert));
    }
}
