/*
 * Carries an endpoint's mutual TLS settings and turns them into domain EndpointCertificates. The
 * settings are client certificates and a client key as PEM strings, plus CA trust settings.
 * toNewConfiguration builds everything from the request, while toExistingConfiguration can keep
 * the stored client key when no new one is sent. Certificate parse failures surface as
 * RuntimeExceptions wrapping the CertificateException.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.validation.ValidCertificate;
import com.zenmetor.ubiquitous.api.config.validation.ValidMutualTls;
import com.zenmetor.ubiquitous.api.config.groups.CreateGroup;
import com.zenmetor.ubiquitous.api.config.groups.LdapValidationGroup2;
import com.zenmetor.ubiquitous.domain.ApiKeyConfig;
import com.zenmetor.ubiquitous.domain.AppConfigSet;
import com.zenmetor.ubiquitous.domain.CaCertificateConfig;
import com.zenmetor.ubiquitous.domain.ClientCertificateConfig;
import com.zenmetor.ubiquitous.domain.EndpointCertificates;
import com.zenmetor.ubiquitous.domain.EndpointConfiguration;
import com.zenmetor.ubiquitous.util.CertificateUtils;

import jakarta.validation.constraints.NotNull;

import java.security.cert.CertificateException;
import java.util.List;

@ValidMutualTls(groups = { CreateGroup.class, LdapValidationGroup2.class })
public class MutualTlsSettings extends Transport {

	// Defaults to an empty list, so leaving the field out yields no client certificates; an
	// explicit null is rejected by NotNull.
	@NotNull(message = "Client certificates required", groups = { CreateGroup.class, LdapValidationGroup2.class })
	public List<@ValidCertificate(message = "Certificate must be a valid X.509 PEM certificate", groups = { CreateGroup.class, LdapValidationGroup2.class }) String> clientCertificates = List.of();

	// Neither conversion reads the certificate object lists, and clientKey has no validation of
	// its own.
	public List<CertificateInfo> clientCertificateObjects;
	public String clientKey;

	// Defaults to false, so system CA trust is off unless the request turns it on.
	@NotNull(message = "CA use system certificates required", groups = { CreateGroup.class, LdapValidationGroup2.class })
	public Boolean caUseSystemCertificates = false;

	@NotNull(message = "CA certificates required", groups = { CreateGroup.class, LdapValidationGroup2.class })
	public List<@ValidCertificate(message = "Certificate must be a valid X.509 PEM certificate", groups = { CreateGroup.class, LdapValidationGroup2.class }) String> caCertificates = List.of();

	public List<CertificateInfo> caCertificateObjects;

	@Override
	public EndpointCertificates toNewConfiguration() {
		try {
			// The client key is encoded from clientKey as given. Parsing either certificate list
			// can throw CertificateException, which is rethrown unchecked below.
			final var clientCertificateConfig = new ClientCertificateConfig(CertificateUtils.parseCertificates(clientCertificates), new ApiKeyConfig(CertificateUtils.encodePrivateKey(clientKey)));
			final var caCertificateConfig = new CaCertificateConfig(caUseSystemCertificates, CertificateUtils.parseCertificates(caCertificates));

			return new EndpointCertificates(clientCertificateConfig, caCertificateConfig);
		} catch (CertificateException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public EndpointCertificates toExistingConfiguration(EndpointConfiguration current, AppConfigSet existing) {
		ApiKeyConfig apiKeyConfig = null;
		final var segment = DirectoryConfiguration.getMode();
		// The cast expects the stored configuration to be an EndpointCertificates; any other type
		// throws ClassCastException.
		final var currentCertificates = (EndpointCertificates) current;

		// without a new client key the stored one is kept
		if (clientKey == null) {
			apiKeyConfig = currentCertificates.getClientCertificateConfig().getKey();
		}

		// A supplied key, or any set mode, makes clientKey get encoded afresh, which overrides the
		// stored key taken above.
		if (clientKey != null || segment != null) {
			apiKeyConfig = new ApiKeyConfig(CertificateUtils.encodePrivateKey(clientKey));
		}

		try {
			final var clientCertificateConfig = new ClientCertificateConfig(CertificateUtils.parseCertificates(clientCertificates), apiKeyConfig);
			final var caCertificateConfig = new CaCertificateConfig(caUseSystemCertificates, CertificateUtils.parseCertificates(caCertificates));

			return new EndpointCertificates(clientCertificateConfig, caCertificateConfig);
		} catch (CertificateException e) {
			throw new RuntimeException(e);
		}
	}
}
