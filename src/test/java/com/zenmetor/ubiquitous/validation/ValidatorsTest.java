package com.zenmetor.ubiquitous.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCClient;
import com.zenmetor.client.LoginTCClient2;
import com.zenmetor.ubiquitous.config.BinaryValue;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.LoginTcConfig;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;
import com.zenmetor.ubiquitous.ldap.TimeProvider;
import com.zenmetor.ubiquitous.model.HttpsTrust;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ValidatorsTest {
    private static String certificatePem;
    private static String keyPem;
    private static String publicKeyPem;

    @BeforeAll
    static void selfSignedCertificate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=radius.example.com");
        var holder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        certificatePem = pem(holder);
        keyPem = pem(keyPair.getPrivate());
        publicKeyPem = pem(keyPair.getPublic());
    }

    private static String pem(Object object) throws Exception {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }

    @Test
    void certificateFieldMustHoldAPemCertificate() {
        var validator = new CertificateValidator();
        assertTrue(validator.isValid(certificatePem, null));
        assertFalse(validator.isValid(keyPem, null));
        assertFalse(validator.isValid(null, null));
    }

    @Test
    void tlsClientKeyMustHoldAReadablePublicKey() {
        var validator = new PublicKeyValidator();
        assertTrue(validator.isValid(keyPem, null));
        assertTrue(validator.isValid(publicKeyPem, null));
        assertFalse(validator.isValid(certificatePem, null));
        assertFalse(validator.isValid("-----BEGIN PRIVATE KEY-----\nbm90IGEga2V5\n-----END PRIVATE KEY-----\n", null));
        assertFalse(validator.isValid(null, null));
    }

    @Test
    void keystoreKeyIsOptionalButMustBePemText() {
        var validator = new NonBlankCheckValidator();
        assertTrue(validator.isValid(null, null));
        assertTrue(validator.isValid("  ", null));
        assertTrue(validator.isValid(keyPem, null));
        assertFalse(validator.isValid("MIIEvQIBADANBgkqhkiG9w0BAQEFAASC", null));
    }

    @Test
    void timeZoneMustBeOneTheClockOffers() {
        var validator = new TimeZoneValidator(new TimeProvider() {
            public Instant now() {
                return Instant.EPOCH;
            }

            public TimeZone defaultZone() {
                return TimeZone.getTimeZone("UTC");
            }

            public Set<TimeZone> availableZones() {
                return Set.of(TimeZone.getTimeZone("UTC"), TimeZone.getTimeZone("America/Toronto"));
            }
        });
        assertTrue(validator.isValid("America/Toronto", null));
        assertFalse(validator.isValid("Europe/Paris", null));
    }

    @Test
    void radiusAttributeNameMustBeInTheDictionary() {
        var validator = new RadiusAttributeNameValidator();
        assertTrue(validator.isValid("Filter-Id", null));
        assertTrue(validator.isValid(null, null));
        assertFalse(validator.isValid("No-Such-Attribute", null));
        assertFalse(validator.isValid(" ", null));
    }

    @Test
    void clientAddressIsAnIpv4AddressOrCidrBlock() {
        var validator = new IpAddressValidator();
        assertTrue(validator.isValid("192.168.0.1", null));
        assertTrue(validator.isValid("10.0.0.0/8", null));
        assertFalse(validator.isValid("10.0.0.0/33", null));
        assertFalse(validator.isValid("256.1.1.1", null));
        assertFalse(validator.isValid(null, null));
    }

    @Test
    void httpsTrustCheckReachesTheApiWithTheStoredApiKey() {
        String[] token = new String[1];
        var exchanges = new ExchangeFactory() {
            public LoginTCClient createExchange(String url, String apiKey, HttpProxy proxy, HttpTrust security) {
                token[0] = apiKey;
                throw new IllegalStateException("no API here");
            }
            public LoginTCApplicationClient createExchange(String url, String client, String secret, HttpProxy proxy, HttpTrust security) {
                throw new UnsupportedOperationException();
            }
            public LoginTCClient2 createExchange(String url, HttpProxy proxy, HttpTrust security) {
                throw new UnsupportedOperationException();
            }
        };
        var validator = new HttpsTrustConnectionValidator(exchanges, new LoginTcConfig("api.example", new BinaryValue("api-key")), null);
        assertThrows(IllegalStateException.class, () -> validator.isValid(new HttpsTrust(), null));
        assertEquals("api-key", token[0]);
    }
}
