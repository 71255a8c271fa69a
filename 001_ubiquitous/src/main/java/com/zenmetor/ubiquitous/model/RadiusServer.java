/*
 * Represents one RADIUS client setup in the API model and converts it to and from the stored
 * RadiusClient2 configuration. fromConfiguration builds the API view from a RadiusClient2 and
 * fills the RadiusTransports, AuthFlow, FailedLoginPolicy and StaticAttribute parts from their
 * config counterparts. toNewConfiguration builds a RadiusClient2 purely from the submitted fields.
 * toExistingConfiguration does the same but falls back to the stored UDP secret when none was
 * submitted. Both outbound methods read transports and authenticationMode without null checks, so
 * they expect the NotNull constraints of the ChallengeCreateChecks or ChallengeGroup group to have
 * passed first.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.config.BinaryValue;
import com.zenmetor.ubiquitous.config.RadiusClient2;
import com.zenmetor.ubiquitous.config.ClientCertificates;
import com.zenmetor.ubiquitous.config.ClientCertificate;
import com.zenmetor.ubiquitous.config.RateLimitConfig;
import com.zenmetor.ubiquitous.config.KeyValue;
import com.zenmetor.ubiquitous.config.RadiusOptions;
import com.zenmetor.ubiquitous.config.DefaultRadiusOptions;
import com.zenmetor.ubiquitous.crypto.CertificateUtil;
import com.zenmetor.ubiquitous.keys.KeyEncoder;
import com.zenmetor.ubiquitous.keys.CertificateEncoder;
import com.zenmetor.ubiquitous.keys.PrivateKeyDecoder;
import com.zenmetor.ubiquitous.model.validation.ValidIpAddress;
import com.zenmetor.ubiquitous.model.validation.ValidRadiusServer;
import com.zenmetor.ubiquitous.api.model.constraint.ValidRadiusTransports;
import com.zenmetor.ubiquitous.model.validation.ValidServerName;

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

@ValidRadiusTransports(groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
@ValidRadiusServer(groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
public class RadiusServer implements ConfigEntity {
    @ValidServerName(groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
    public String name;
    // Between 1 and 25 entries, each an IPv4 address or CIDR block; null fails NotNull and an
    // empty list fails Size.
    @NotNull(groups = {ChallengeCreateChecks.class, ChallengeGroup.class}, message = "The IP address must be a valid IPv4 address or IPv4 CIDR block")
    @Size(min = 1, max = 25, message = "There must be at least one IPv4 address and no more than 25", groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
    public List<@ValidIpAddress(groups = {ChallengeCreateChecks.class, ChallengeGroup.class}, message = "The IP address must be a valid IPv4 address or IPv4 CIDR block") String> clients;
    @NotNull(groups = {ChallengeCreateChecks.class, ChallengeGroup.class}, message = "Transports is required")
    @Valid
    public RadiusTransports transports;
    @NotNull(groups = {ChallengeCreateChecks.class, ChallengeGroup.class}, message = "The authentication mode is required")
    @Valid
    public AuthFlow authenticationMode;
    @NotNull(groups = {ChallengeCreateChecks.class, ChallengeGroup.class}, message = "Username normalization is required to be defined")
    public Boolean normalizeUsernames;
    // Under Jakarta Validation a null value passes Pattern, so the user may be omitted; a present
    // value needs at least one non-whitespace character, so "  " fails and " a " passes.
    @Pattern(regexp = ".*\\S+.*", groups = {ChallengeCreateChecks.class, ChallengeGroup.class}, message = "Monitoring user must not be empty")
    public String monitoringUser;
    @NotNull(groups = {ChallengeCreateChecks.class, ChallengeGroup.class}, message = "Send Message-Authenticator is required to be defined")
    public Boolean sendMessageAuthenticator;
    // No NotNull here: null is allowed, and with Include.ALWAYS it is written to JSON as an
    // explicit null rather than dropped; fromConfiguration yields null when the stored Optional is
    // empty.
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public Boolean requireMessageAuthenticator;
    // Same null handling as requireMessageAuthenticator.
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public Boolean limitProxyState;
    // Optional. Null means no failed-login policy and becomes a null RateLimitConfig.
    @Valid
    public FailedLoginPolicy blockFailedLogins;
    // An empty list fails Size but null passes it; both outbound conversions then replace null
    // with an empty list.
    @Size(min = 1, groups = {ChallengeCreateChecks.class, ChallengeGroup.class}, message = "Specify at least one RADIUS attribute")
    public List<@Valid StaticAttribute> staticAttributes;

    // now and serverTimeZone are used only to build the CertificateInfo of each TLS client
    // certificate.
    public static RadiusServer fromConfiguration(RadiusClient2 radiusClientConfiguration, Instant now, TimeZone serverTimeZone) {
        var result = new RadiusServer();
        result.clients = radiusClientConfiguration.getClients();
        result.transports = new RadiusTransports();
        if (radiusClientConfiguration.getTransports().getUdp().isPresent()) {
            // UdpSettings is left with a null secret, so the stored secret never reaches the API
            // view; a later toExistingConfiguration call with that null keeps the stored one.
            result.transports.udp = new UdpSettings();
        }
        if (radiusClientConfiguration.getTransports().getTls().isPresent()) {
            result.transports.tls = new TlsClients();
            result.transports.tls.clients = new ArrayList<>();
            for (var tlsClient : radiusClientConfiguration.getTransports().getTls().get().getEntries()) {
                TlsClient client = new TlsClient();
                try {
                    client.certificate = new CertificateEncoder().encode(tlsClient.getCertificate());
                    // The stored key is decoded and then re-encoded with KeyEncoder;
                    // getKey().get() expects every stored entry to hold a key, and an empty
                    // Optional makes it throw NoSuchElementException.
                    final var privateKey = new PrivateKeyDecoder().decode(tlsClient.getKey().get().asString());
                    client.key = new KeyEncoder().encode(privateKey);
                    client.certificateObject = CertificateInfo.fromX509Certificate(tlsClient.getCertificate(), now, serverTimeZone);
                    // The key is marked as not held but exportable, and its encoded text is placed
                    // in keyPem as well as in key.
                    client.certificateObject.hasKey = false;
                    client.certificateObject.hasExportableKey = true;
                    client.certificateObject.keyPem = client.key;
                } catch (CertificateException | InvalidKeySpecException e) {
                    // CertificateException and InvalidKeySpecException are checked, so they are
                    // wrapped unchecked and abort the whole conversion.
                    throw new RuntimeException(e);
                }
                result.transports.tls.clients.add(client);
            }
        }
        result.authenticationMode = AuthFlow.fromConfiguration(radiusClientConfiguration.getMessage());
        result.normalizeUsernames = radiusClientConfiguration.getNormalizeUsernames();
        result.monitoringUser = radiusClientConfiguration.getMonitoringUser();
        result.sendMessageAuthenticator = radiusClientConfiguration.getSendMessageAuthenticator();
        // Empty Optionals become null instead of a default value, so the view shows that the
        // setting was never stored.
        result.requireMessageAuthenticator = radiusClientConfiguration.getRequireMessageAuthenticator().orElse(null);
        result.limitProxyState = radiusClientConfiguration.getLimitProxyState().orElse(null);
        result.blockFailedLogins = radiusClientConfiguration.getRateLimit().map(FailedLoginPolicy::fromConfiguration).orElse(null);
        // Attribute order is kept, since the stream is collected into a list in source order.
        result.staticAttributes = radiusClientConfiguration.getAttributes().stream().map(StaticAttribute::fromConfiguration).collect(Collectors.toList());
        return result;
    }

    // currentConfiguration is read only for its UDP secret; every other value comes from this
    // object.
    public RadiusClient2 toExistingConfiguration(RadiusClient2 currentConfiguration) {
        DefaultRadiusOptions udpSettingsConfiguration = null;
        BinaryValue udpSettingsConfigurationSecret = null;
        ClientCertificates tlsSettingsConfiguration = null;
        // When udp is null, both the options and the secret stay null, so the stored secret is not
        // carried over.
        if (this.transports.udp != null) {
            udpSettingsConfiguration = new DefaultRadiusOptions();
            // keep the stored secret when no new secret was submitted
            udpSettingsConfigurationSecret = this.transports.udp.secret == null ? currentConfiguration.getSecret() : new BinaryValue(this.transports.udp.secret);
        }
        if (this.transports.tls != null) {
            var entries = new ArrayList<ClientCertificate>();
            // Unlike the UDP secret, TLS keys have no fallback: each submitted key is parsed with
            // CertificateUtil.parsePrivateKey and re-encoded with KeyEncoder, so TlsClient.key
            // must hold the full key text.
            for (var tlsClient : this.transports.tls.clients) {
                var certificate = CertificateUtil.parseCertificate(tlsClient.certificate);
                var key = new KeyEncoder().encode(CertificateUtil.parsePrivateKey(tlsClient.key));
                var privateKey = new BinaryValue(key);
                entries.add(new ClientCertificate(certificate, privateKey));
            }
            tlsSettingsConfiguration = new ClientCertificates(entries);
        }
        RadiusOptions transportsConfiguration = new RadiusOptions(udpSettingsConfiguration, tlsSettingsConfiguration);
        RateLimitConfig failedLoginConfiguration = Optional.ofNullable(this.blockFailedLogins).map(FailedLoginPolicy::toConfiguration).orElse(null);

        // Replaces a null list on this object itself, so after the call staticAttributes is an
        // empty list rather than null.
        if (this.staticAttributes == null) {
            this.staticAttributes = new ArrayList<>();
        }
        List<KeyValue> staticAttributeSources = this.staticAttributes.stream().map(staticAttribute -> new KeyValue(staticAttribute.name, staticAttribute.value)).collect(Collectors.toList());

        // Positional arguments must match the RadiusClient2 constructor; toNewConfiguration passes
        // them in the same order.
        return new RadiusClient2(this.clients, transportsConfiguration, udpSettingsConfigurationSecret, this.authenticationMode.toConfiguration(), this.normalizeUsernames, this.monitoringUser, this.sendMessageAuthenticator, this.requireMessageAuthenticator, this.limitProxyState, failedLoginConfiguration, staticAttributeSources);
    }

    // Same conversion as toExistingConfiguration, but with no stored configuration to fall back
    // on: the UDP secret is taken from the request as it is, and UdpSettings requires it to be
    // non-null only in ChallengeCreateChecks.
    public RadiusClient2 toNewConfiguration() {
        DefaultRadiusOptions udpSettingsConfiguration = null;
        BinaryValue udpSettingsConfigurationSecret = null;
        ClientCertificates tlsSettingsConfiguration = null;
        if (this.transports.udp != null) {
            udpSettingsConfiguration = new DefaultRadiusOptions();
            udpSettingsConfigurationSecret = new BinaryValue(this.transports.udp.secret);
        }
        if (this.transports.tls != null) {
            var entries = new ArrayList<ClientCertificate>();
            for (var tlsClient : this.transports.tls.clients) {
                var certificate = CertificateUtil.parseCertificate(tlsClient.certificate);
                var key = new KeyEncoder().encode(CertificateUtil.parsePrivateKey(tlsClient.key));
                var privateKey = new BinaryValue(key);
                entries.add(new ClientCertificate(certificate, privateKey));
            }
            tlsSettingsConfiguration = new ClientCertificates(entries);
        }
        RadiusOptions transportsConfiguration = new RadiusOptions(udpSettingsConfiguration, tlsSettingsConfiguration);
        // This null default and the rate-limit mapping do not depend on each other, so their
        // order, which differs from toExistingConfiguration, has no effect.
        if (this.staticAttributes == null) {
            this.staticAttributes = new ArrayList<>();
        }
        RateLimitConfig failedLoginConfiguration = Optional.ofNullable(this.blockFailedLogins).map(FailedLoginPolicy::toConfiguration).orElse(null);
        List<KeyValue> staticAttributeSources = this.staticAttributes.stream().map(staticAttribute -> new KeyValue(staticAttribute.name, staticAttribute.value)).collect(Collectors.toList());

        return new RadiusClient2(this.clients, transportsConfiguration, udpSettingsConfigurationSecret, this.authenticationMode.toConfiguration(), this.normalizeUsernames, this.monitoringUser, this.sendMessageAuthenticator, this.requireMessageAuthenticator, this.limitProxyState, failedLoginConfiguration, staticAttributeSources);
    }

}
