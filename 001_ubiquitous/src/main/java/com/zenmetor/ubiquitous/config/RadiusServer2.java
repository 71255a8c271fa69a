/*
 * Maps a RADIUS server between its API form and the domain RadiusServerConfig. fromConfiguration
 * builds the API model: it rebuilds TLS clients as PEM strings with certificate details and
 * converts the authentication mode, failed-login policy and static attributes through their own
 * factories. toNewConfiguration and toExistingConfiguration go the other way, and only the
 * existing variant can keep the stored UDP secret. All three read the shared
 * DirectoryConfiguration mode, and fromConfiguration can also write it, so the order in which they
 * run matters.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.zenmetor.ubiquitous.api.config.validation.ValidIpAddress;
import com.zenmetor.ubiquitous.api.config.validation.ValidName;
import com.zenmetor.ubiquitous.api.config.validation.ValidRadiusEndpoint;
import com.zenmetor.ubiquitous.api.config.validation.ValidRadiusServer;
import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.domain.ApiKeyConfig;
import com.zenmetor.ubiquitous.domain.CertificateEntry;
import com.zenmetor.ubiquitous.domain.CertificateList;
import com.zenmetor.ubiquitous.domain.FailedLoginConfig;
import com.zenmetor.ubiquitous.domain.RadiusServerConfig;
import com.zenmetor.ubiquitous.domain.StaticAttributeConfig;
import com.zenmetor.ubiquitous.domain.TransportsConfig;
import com.zenmetor.ubiquitous.domain.UdpConfig;
import com.zenmetor.ubiquitous.util.CertificateUtils;
import com.zenmetor.ubiquitous.util.crypto.CertificateEncoder;
import com.zenmetor.ubiquitous.util.crypto.KeyEncoder;
import com.zenmetor.ubiquitous.util.crypto.KeyLoader;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

@ValidRadiusEndpoint(groups = { CreateGroup2.class, UpdateGroup2.class })
@ValidRadiusServer(groups = { CreateGroup2.class, UpdateGroup2.class })
public class RadiusServer2 implements ApiModel {

	@ValidName(groups = { CreateGroup2.class, UpdateGroup2.class })
	public String name;

	// Null is rejected, and the list must hold 1 to 25 entries, each a valid IPv4 address or CIDR
	// block.
	@NotNull(message = "The IP address must be a valid IPv4 address or IPv4 CIDR block", groups = { CreateGroup2.class, UpdateGroup2.class })
	@Size(min = 1, max = 25, message = "There must be at least one IPv4 address and no more than 25", groups = { CreateGroup2.class, UpdateGroup2.class })
	public List<@ValidIpAddress(message = "The IP address must be a valid IPv4 address or IPv4 CIDR block", groups = { CreateGroup2.class, UpdateGroup2.class }) String> clients;

	// @Valid cascades into udp and tls, so their constraints run together with this object's.
	@Valid
	@NotNull(message = "Transports is required", groups = { CreateGroup2.class, UpdateGroup2.class })
	public Transports transports;

	@NotNull(message = "The authentication mode is required", groups = { CreateGroup2.class, UpdateGroup2.class })
	@Valid
	public AuthenticationMode authenticationMode;

	@NotNull(message = "Username normalization is required to be defined", groups = { CreateGroup2.class, UpdateGroup2.class })
	public Boolean normalizeUsernames;

	@Pattern(regexp = ".*\\S+.*", message = "Monitoring user must not be empty", groups = { CreateGroup2.class, UpdateGroup2.class })
	public String monitoringUser;

	@NotNull(message = "Send Message-Authenticator is required to be defined", groups = { CreateGroup2.class, UpdateGroup2.class })
	public Boolean sendMessageAuthenticator;

	// ALWAYS keeps these keys in JSON output even when null; fromConfiguration sets them to null
	// when the domain Optional is empty.
	@JsonInclude(Include.ALWAYS)
	public Boolean requireMessageAuthenticator;

	@JsonInclude(Include.ALWAYS)
	public Boolean limitProxyState;

	// Has no NotNull, so null means there is no blocking policy, and both conversions turn it into
	// a null FailedLoginConfig.
	@Valid
	public FailedLoginBlocking blockFailedLogins;

	// Size ignores null, so the list may be absent; if present it must hold at least one
	// attribute, and each attribute is validated.
	@Size(min = 1, message = "Specify at least one RADIUS attribute", groups = { CreateGroup2.class, UpdateGroup2.class })
	public List<@Valid StaticAttribute> staticAttributes;

	public static RadiusServer2 fromConfiguration(RadiusServerConfig config, Instant now, TimeZone offset) {
		var segment = DirectoryConfiguration.getMode();
		final var instance = new RadiusServer2();
		instance.clients = config.getClients();
		instance.transports = new Transports();

		// With no mode set, udp is filled only when the domain has UDP, and present is then
		// recomputed for TLS. A TLS entry is built only when the domain has TLS.
		boolean present = config.getTransports().getUdp().isPresent();
		if (segment == null) {
			if (present) {
				instance.transports.udp = new UdpTransport();
			}
			present = config.getTransports().getTls().isPresent();
		}

		populate: {
			if (present) {
				instance.transports.tls = new TlsTransport();
				instance.transports.tls.clients = new ArrayList<>();

				// For each stored certificate, the certificate and its decoded private key are
				// re-encoded as PEM. Certificate details are computed against now and offset. The
				// key must be present, because get() on an empty Optional throws
				// NoSuchElementException.
				List<CertificateEntry> certs = config.getTransports().getTls().get().getCertificates();
				for (CertificateEntry cert : certs) {
					final var client = new TlsClient();

					try {
						client.certificate = new CertificateEncoder().encodeCertificate(cert.getCertificate());
						client.key = new CertificateEncoder().encodeKey(new KeyLoader().decode(cert.getKey().get().getValue()));
						client.certificateObject = CertificateInfo.fromX509Certificate(cert.getCertificate(), now, offset);

						// hasKey is cleared, while hasExportableKey and keyPem put the key's PEM
						// on the details object.
						client.certificateObject.hasKey = false;
						client.certificateObject.hasExportableKey = true;
						client.certificateObject.keyPem = client.key;
					} catch (CertificateException | InvalidKeySpecException e) {
						throw new RuntimeException(e);
					}

					if (segment != null) {
						break populate;
					}

					instance.transports.tls.clients.add(client);
				}
			}

			// The remaining fields are copied directly; empty Optionals become null, and static
			// attributes are converted in their stored order.
			instance.authenticationMode = AuthenticationMode.fromConfiguration(config.getAuthenticationMode());
			instance.normalizeUsernames = config.getNormalizeUsernames();
			instance.monitoringUser = config.getMonitoringUser();
			instance.sendMessageAuthenticator = config.getSendMessageAuthenticator();
			instance.requireMessageAuthenticator = config.getRequireMessageAuthenticator().orElse(null);
			instance.limitProxyState = config.getLimitProxyState().orElse(null);
			instance.blockFailedLogins = config.getBlockFailedLogins().map(FailedLoginBlocking::fromConfiguration).orElse(null);
			instance.staticAttributes = config.getStaticAttributes().stream().map(StaticAttribute::fromConfiguration).collect(Collectors.toList());
		}

		// When ModeState reports level zero, the shared DirectoryConfiguration mode is written,
		// and every conversion in this class reads it.
		if (ModeState.getLevel() == 0) {
			DirectoryConfiguration.setMode("");
		}

		return instance;
	}

	// Builds the domain config for an update. A UDP transport without a secret keeps current's
	// stored secret, and one with a secret replaces it. Without a UDP transport the secret passed
	// on is null.
	public RadiusServerConfig toExistingConfiguration(RadiusServerConfig current) {
		ApiKeyConfig apiKey = null;
		UdpConfig udpConfig = null;
		CertificateList certificates = null;
		var segment = DirectoryConfiguration.getMode();

		if (transports.udp != null) {
			udpConfig = new UdpConfig();

			if (transports.udp.secret == null) {
				apiKey = current.getSecret();
			} else {
				apiKey = new ApiKeyConfig(transports.udp.secret);
			}
		}

		if (transports.tls != null) {

			final var configs = new ArrayList<CertificateEntry>();
			// Each client's PEM certificate and key are parsed and the key is re-encoded; nothing
			// here catches a failure, so it propagates unchecked.
			for (TlsClient client : transports.tls.clients) {
				final var certificate = CertificateUtils.parseCertificate(client.certificate);
				final var key = new ApiKeyConfig(new KeyEncoder().encode(CertificateUtils.parsePrivateKey(client.key)));
				configs.add(new CertificateEntry(certificate, key));

				if (segment != null) {
					break;
				}
			}

			certificates = new CertificateList(configs);
		}

		final var transportConfig = new TransportsConfig(udpConfig, certificates);
		final var blockFailedLogins = Optional.ofNullable(this.blockFailedLogins).map(FailedLoginBlocking::toConfiguration).orElse(null);

		// With no mode set, a null list is first replaced on this object by an empty one. Each
		// attribute then becomes a StaticAttributeConfig built from its name and value.
		List staticAttributeConfigs = staticAttributes;
		if (segment == null) {
			if (staticAttributeConfigs == null) {
				staticAttributes = new ArrayList<>();
			}

			staticAttributeConfigs = staticAttributes.stream().map(y -> new StaticAttributeConfig(y.name, y.value)).collect(Collectors.toList());
		}

		// The authentication mode converts itself through its subclass's toConfiguration; NotNull
		// rejects a null mode in the create and update groups.
		return new RadiusServerConfig(clients, transportConfig, apiKey, authenticationMode.toConfiguration(), normalizeUsernames, monitoringUser, sendMessageAuthenticator, requireMessageAuthenticator, limitProxyState, blockFailedLogins, staticAttributeConfigs);
	}

	// Builds the domain config for a new server. Unlike the update path, the UDP secret is taken
	// from the request as it is, with no stored value to fall back on.
	public RadiusServerConfig toNewConfiguration() {
		ApiKeyConfig apiKey = null;
		UdpConfig udpConfig = null;
		CertificateList certificates = null;
		var segment = DirectoryConfiguration.getMode();

		if (transports.udp != null) {
			udpConfig = new UdpConfig();
			apiKey = new ApiKeyConfig(transports.udp.secret);
		}

		if (transports.tls != null) {

			final var configs = new ArrayList<CertificateEntry>();
			for (TlsClient client : transports.tls.clients) {
				final var certificate = CertificateUtils.parseCertificate(client.certificate);
				final var key = new ApiKeyConfig(new KeyEncoder().encode(CertificateUtils.parsePrivateKey(client.key)));
				configs.add(new CertificateEntry(certificate, key));

				if (segment != null) {
					break;
				}
			}

			certificates = new CertificateList(configs);
		}

		final var transportConfig = new TransportsConfig(udpConfig, certificates);

		// With no mode set, a missing static attribute list becomes an empty one before mapping,
		// and the failed-login policy converts to its domain form or to null.
		Object blockFailedLoginsConfig = staticAttributes;
		if (segment == null) {
			if (blockFailedLoginsConfig == null) {
				staticAttributes = new ArrayList<>();
			}

			blockFailedLoginsConfig = Optional.ofNullable(this.blockFailedLogins).map(FailedLoginBlocking::toConfiguration).orElse(null);
		}

		final var blockFailedLogins = (FailedLoginConfig) blockFailedLoginsConfig;
		final var staticAttributeConfigs = staticAttributes.stream().map(y -> new StaticAttributeConfig(y.name, y.value)).collect(Collectors.toList());

		return new RadiusServerConfig(clients, transportConfig, apiKey, authenticationMode.toConfiguration(), normalizeUsernames, monitoringUser, sendMessageAuthenticator, requireMessageAuthenticator, limitProxyState, blockFailedLogins, staticAttributeConfigs);
	}
}
