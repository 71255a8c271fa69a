package com.zenmetor.ubiquitous.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmetor.ubiquitous.config.AllUsers;
import com.zenmetor.ubiquitous.config.AnonymousPrincipal;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.KeyValue;
import com.zenmetor.ubiquitous.config.NoMessage;
import com.zenmetor.ubiquitous.config.RadiusClient2;
import com.zenmetor.ubiquitous.config.RateLimitConfig;
import com.zenmetor.ubiquitous.config.SimpleCredentials;
import com.zenmetor.ubiquitous.config.StaticUsers;
import com.zenmetor.ubiquitous.config.SyslogConfiguration;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class ModelConversionTest {

    private static final Instant NOW = Instant.parse("2026-01-01T00:00:00Z");
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static String certificatePem() throws Exception {
        var keyPair = KeyPairGenerator.getInstance("EC").generateKeyPair();
        var name = new X500Name("CN=ca.example.com");
        var holder = new JcaX509v3CertificateBuilder(name, BigInteger.TWO, new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate()));
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(new JcaX509CertificateConverter().getCertificate(holder));
        }
        return text.toString();
    }

    @Test
    void httpsTrustParsesThePemCertificatesAndDefaultsToTheSystemOnes() throws Exception {
        var trust = new HttpsTrust(false, List.of(certificatePem()));
        HttpTrust configuration = trust.toConfiguration();
        assertEquals(false, configuration.isUseSystemCertificates());
        assertEquals("CN=ca.example.com", ((X509Certificate) configuration.getCertificates().getFirst()).getSubjectX500Principal().getName());

        var none = HttpsTrust.fromConfiguration(null, NOW, UTC);
        assertTrue(none.useSystemCertificates);
        assertTrue(none.certificates.isEmpty());
    }

    @Test
    void bindPasswordIsNeverSentBackAndKeptWhenNotResent() {
        var bind = new CredentialsBind();
        bind.dn = "cn=reader,dc=example";
        bind.password = "bind-pw";
        var stored = (SimpleCredentials) bind.toNewConfiguration();

        var shown = (CredentialsBind) BindDetails.fromConfiguration(stored);
        assertEquals("cn=reader,dc=example", shown.dn);
        assertNull(shown.password);
        assertEquals("bind-pw", ((SimpleCredentials) shown.toExistingConfiguration(stored)).getPassword().asString());

        shown.password = "new-pw";
        assertEquals("new-pw", ((SimpleCredentials) shown.toExistingConfiguration(stored)).getPassword().asString());
        assertInstanceOf(AnonymousBind.class, BindDetails.fromConfiguration(new AnonymousPrincipal()));
    }

    @Test
    void radiusClientSettingsKeepTheStoredUdpSecretAndCarryThePolicyAndAttributes() {
        var server = new RadiusServer();
        server.clients = List.of("10.0.0.0/8");
        server.transports = new RadiusTransports();
        server.transports.udp = new UdpSettings();
        server.transports.udp.secret = "shared";
        server.authenticationMode = new DirectAuth();
        server.normalizeUsernames = true;
        server.sendMessageAuthenticator = false;
        server.blockFailedLogins = FailedLoginPolicy.with("Framed-IP-Address", 5, 300, 3600, true, List.of("10.1.1.1"));
        RadiusClient2 created = server.toNewConfiguration();
        assertEquals("shared", created.getSecret().asString());
        assertTrue(created.getTransports().getUdp().isPresent());
        assertTrue(created.getTransports().getTls().isEmpty());
        assertInstanceOf(NoMessage.class, created.getMessage());
        assertEquals(List.of(), created.getAttributes());
        RateLimitConfig policy = created.getRateLimit().orElseThrow();
        assertEquals(5, policy.maxAttempts());
        assertEquals(3600, policy.lockoutSeconds());
        var shownPolicy = FailedLoginPolicy.fromConfiguration(policy);
        assertEquals(300, shownPolicy.blockTimeWindow);
        assertTrue(shownPolicy.ignoreEmptyPassword);

        server.transports.udp.secret = null;
        var attribute = new StaticAttribute();
        attribute.name = "Filter-Id";
        attribute.value = "vpn";
        server.staticAttributes = new ArrayList<>(List.of(attribute));
        server.blockFailedLogins = null;
        RadiusClient2 updated = server.toExistingConfiguration(created);
        assertEquals("shared", updated.getSecret().asString());
        assertEquals(List.of(new KeyValue("Filter-Id", "vpn")), updated.getAttributes());
        assertTrue(updated.getRateLimit().isEmpty());

        server.transports.udp = null;
        assertNull(server.toExistingConfiguration(created).getSecret());
    }

    @Test
    void challengeStrategiesConvertBothWays() {
        var users = new StaticUsersSource();
        users.users = List.of("alice", "bob");
        var configuration = (StaticUsers) users.toConfiguration(null);
        assertEquals(List.of("alice", "bob"), configuration.getUsernames());
        assertEquals(List.of("alice", "bob"), ((StaticUsersSource) UserSource.fromConfiguration(configuration, NOW, UTC)).users);
        assertInstanceOf(AllUsersSource.class, UserSource.fromConfiguration(new AllUsers(), NOW, UTC));
    }

    @Test
    void aStoredSyslogTargetReadsBackEnabled() {
        assertTrue(SyslogSettings.fromConfiguration(new SyslogConfiguration("logs.example.com", 514, "UDP", "LOCAL0")).enabled);
    }
}
