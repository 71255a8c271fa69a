/*
 * JAXB adapter between a CertificateListValue of textual certificates and a list of
 * X509Certificate. It decodes or encodes each entry in order, using one codec per call.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.keys.CertificateDecoder;
import com.zenmetor.ubiquitous.keys.CertificateEncoder;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

final class CertificateListAdapter extends XmlAdapter<CertificateListValue, List<X509Certificate>> {

    @Override
    public List<X509Certificate> unmarshal(CertificateListValue value) throws Exception {
        List<X509Certificate> tmp = new ArrayList<>();
        CertificateDecoder decoder = new CertificateDecoder();
        // An exception from any entry propagates and discards the partly built list. An empty
        // input yields an empty list.
        for ( String textualCertificate : value.certificates) {
            tmp.add(decoder.decode(textualCertificate));
        }
        return tmp;
    }

    @Override
    public CertificateListValue marshal(List<X509Certificate> certs) throws Exception {
        List<String> tmp = new ArrayList<>();
        CertificateEncoder encoder = new CertificateEncoder();
        for ( X509Certificate certificate : certs) {
            tmp.add(encoder.encode(certificate));
        }
        // The order of the input list is kept.
        return new CertificateListValue(tmp);
    }
}
