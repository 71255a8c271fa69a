/*
 * Callback that is handed the CertificateChain when a certificate change is signalled.
 */
package com.zenmetor.ubiquitous.ldap;

public interface CertificateListener {

    public void onCertificateChange(CertificateChain chain);
}
