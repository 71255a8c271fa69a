/*
 * EncryptionSettings variant that uses neither system certificates nor any explicit ones. All
 * instances compare equal, and getCertificates returns an empty immutable list.
 */
package com.zenmetor.ubiquitous.config;

import java.security.cert.Certificate;
import java.util.List;

public class NoCertificates implements EncryptionSettings {

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        } else {
            return object instanceof NoCertificates;
        }
    }

    @Override
    public boolean usesSystemCertificates() {
        return false;
    }

    @Override
    public List<Certificate> getCertificates() {
        return List.of();
    }
}
