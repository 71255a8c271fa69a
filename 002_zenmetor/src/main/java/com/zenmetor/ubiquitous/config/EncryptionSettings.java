/*
 * Reports whether system certificates are used and which certificates are listed.
 */
package com.zenmetor.ubiquitous.config;

import java.security.cert.Certificate;
import java.util.List;

public interface EncryptionSettings {
	public boolean usesSystemCertificates();
	public List<Certificate> getCertificates();
}
