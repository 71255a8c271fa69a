/*
 * Exposes JSON POST endpoints under "certificates" that inspect uploaded certificate material and
 * generate new certificate and key pairs. Each endpoint reads the current instant from the
 * injected clock and resolves the time zone named in the stored settings, then turns every
 * X509Certificate into a CertificateInfo with that instant and zone. Failures to load or validate
 * input become 400 responses. Successful checks return 200, and generated key pairs return 201
 * with the encoded private key. Error texts and common-name formats come from the static messages
 * table, which the static initializer builds when the class is first initialized.
 */
package com.zenmetor.ubiquitous.setup;

import com.zenmetor.ubiquitous.model.KeystoreConfig;
import com.zenmetor.ubiquitous.model.PrivateKeyConfig;
import com.zenmetor.ubiquitous.model.PemConfig;
import com.zenmetor.ubiquitous.model.CertificatesConfig;
import com.zenmetor.ubiquitous.model.ServerKeyPairRequest;
import com.zenmetor.ubiquitous.model.KeyPairCreatedResponse;
import com.zenmetor.ubiquitous.model.CertificateInfo;
import com.zenmetor.ubiquitous.api.model.group.KeyPairRequestGroup;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.model.ErrorsResult;
import com.zenmetor.ubiquitous.model.ErrorDetail;
import com.zenmetor.ubiquitous.validation.ConstraintValidatorRunner;
import com.zenmetor.ubiquitous.api.material.KeyStoreLoader;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.ldap.ByteSink;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.ldap.TimeProvider;
import com.zenmetor.ubiquitous.crypto.keys.TlsServerType;
import com.zenmetor.ubiquitous.crypto.keys.UnsupportedKeyMaterialException;
import com.zenmetor.ubiquitous.crypto.keys.KeyMaterialResult;
import com.zenmetor.ubiquitous.keys.KeyEncoder;
import com.zenmetor.ubiquitous.crypto.CertificateKeyPair;
import com.zenmetor.ubiquitous.crypto.CertificateUtil;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

@Authorized
@Path("certificates")
@ApplicationScoped
public class CertificateResource {

    /**
     * Supplies the settings whose time zone id every endpoint uses when building certificate
     * details.
     */
    @Inject
    private ConfigurationStore configurationStore;

    /**
     * Source of the current instant and of zone lookups, so responses and new certificates share
     * one reference time.
     */
    @Inject
    private TimeProvider clock;

    /**
     * Supplies random bytes for the client identifier and is passed to CertificateUtil when new
     * certificates are created.
     */
    @Inject
    private ByteSink random;

    /**
     * Loads certificates from pasted PEM text and/or files, using the optional password, and
     * reports details for each certificate without storing anything.
     */
    @POST
    @Path("validations")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response validatePemCertificates(PemConfig config) {
        final var now = clock.now();
        final var zone = clock.zoneById(configurationStore.getConfig().getSettings().getTimeZoneId());
        final List<X509Certificate> certificates;
        try {
            // Unsupported or unreadable material surfaces as UnsupportedKeyMaterialException,
            // whose errors are converted by KeyStoreLoader into the 400 body.
            certificates = KeyStoreLoader.loadCertificates(config.pem, config.files, config.password);
        } catch (UnsupportedKeyMaterialException e) {
            return Response.status(Status.BAD_REQUEST).entity(KeyStoreLoader.toErrors(e)).build();
        }
        // Input that parses without yielding a single certificate is still rejected, so the caller
        // never gets an empty success list.
        if (certificates.isEmpty()) {
            return badRequest(ErrorDetail.of(messages[6], messages[0]));
        }
        CertificatesConfig configResult = new CertificatesConfig();
        configResult.certificates = certificates.stream().map(x -> CertificateInfo.fromX509Certificate(x, now, zone)).toList();
        return Response.status(Status.OK).entity(configResult).build();
    }

    /**
     * Checks that a certificate chain and private key, given as PEM or as a keystore with an
     * alias, belong together before reporting them.
     */
    @POST
    @Path("key-pairs/validations")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response validateKeyPairMaterial(KeystoreConfig config) {
        final var now = clock.now();
        final var zone = clock.zoneById(configurationStore.getConfig().getSettings().getTimeZoneId());

        final KeyMaterialResult materialResult;
        try {
            // A null certificate field stays null instead of becoming a list, so the loader can
            // tell that no PEM certificates were supplied.
            final List<String> pem = config.certificates == null ? null : List.of(config.certificates);
            materialResult = KeyStoreLoader.loadKeyMaterial(pem, config.key, config.keystore, config.password, config.alias, TlsServerType.ANY_TLS_SERVER);
        } catch (UnsupportedKeyMaterialException e) {
            return Response.status(Status.BAD_REQUEST).entity(KeyStoreLoader.toErrors(e)).build();
        }

        return buildKeyPairResponse(materialResult, now, zone);
    }

    /**
     * Wraps one ErrorDetail in an ErrorsResult, so these errors share one 400 body shape.
     */
    private static Response badRequest(final ErrorDetail e) {
        return Response.status(Status.BAD_REQUEST).entity(new ErrorsResult(e)).build();
    }
    /**
     * Shared by key-pair validation. It needs at least one certificate and a private key that
     * CertificateUtil confirms matches the certificates.
     */
    private static Response buildKeyPairResponse(final KeyMaterialResult materialResult, final Instant now, final TimeZone zone) {
        final var certificates = materialResult.certificates();
        if (certificates.isEmpty()) {
            return badRequest(ErrorDetail.of(messages[2], messages[7]));
        }
        boolean valid;
        try {
            // A GeneralSecurityException during the match check is treated as a mismatch rather
            // than a server error, so the caller gets the same 400 as for a wrong key.
            valid = CertificateUtil.checkKeyMatch(certificates, materialResult.privateKey());
        } catch (GeneralSecurityException e) {
            valid = false;
        }
        if (!valid) {
            return badRequest(ErrorDetail.of(messages[3], messages[7], messages[8]));
        }
        final var response = new PrivateKeyConfig();
        response.certificates = certificates.stream().map(x -> CertificateInfo.fromX509Certificate(x, now, zone)).toList();
        // Safe because the empty case returned earlier. Only the first certificate in the chain is
        // flagged as holding the key.
        response.certificates.getFirst().hasKey = true;
        // The private key is re-encoded by KeyEncoder, so the response carries it in that
        // encoder's form whatever the input format was.
        response.key = new com.zenmetor.ubiquitous.keys.KeyEncoder().encode(materialResult.privateKey());
        response.keyAlgorithm = materialResult.keyAlgorithm();
        response.aliases = materialResult.aliases();
        return Response.status(Status.OK).entity(response).build();
    }

    /**
     * Generates a server certificate and key whose common name comes from formatting messages[5]
     * with the requested name, plus the requested subject alternative names.
     */
    @POST
    @Path("key-pairs/radius-server")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response createRadiusServerKeyPair(ServerKeyPairRequest request) {
        // Validation runs with the KeyPairRequestGroup group before anything is generated, so an
        // invalid request consumes no randomness or key generation.
        final Set<ConstraintViolation<ServerKeyPairRequest>> violations = new ConstraintValidatorRunner().validate(request, KeyPairRequestGroup.class);
        if (!violations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST).entity(Result.fromViolations(violations)).build();
        }

        final var now = clock.now();
        final var zone = clock.zoneById(configurationStore.getConfig().getSettings().getTimeZoneId());

        final CertificateKeyPair keyPair = CertificateUtil.createServerCertificate(random, now, String.format(messages[5], request.commonName), request.sans);
        final KeyPairCreatedResponse response = new KeyPairCreatedResponse();
        response.certificates = List.of(CertificateInfo.fromX509Certificate(keyPair.certificate(), now, zone));
        response.certificates.getFirst().hasKey = true;
        response.key = new com.zenmetor.ubiquitous.keys.KeyEncoder().encode(keyPair.privateKey());
        return Response.status(Status.CREATED).entity(response).build();
    }

    /**
     * Generates a client certificate that needs no request body, and derives its name from a
     * random identifier.
     */
    @POST
    @Path("key-pairs/radius-client")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response createRadiusClientKeyPair() {
        final var now = clock.now();
        final var zone = clock.zoneById(configurationStore.getConfig().getSettings().getTimeZoneId());

        // Four random bytes give an eight-character lowercase hex id. For example, bytes 0x0a,
        // 0xff, 0x00, 0x12 become "0aff0012", which is then inserted into the messages[1] format.
        final byte[] clientId = new byte[4];
        random.write(clientId);
        final String hex = HexFormat.of().formatHex(clientId);

        final CertificateKeyPair keyPair = CertificateUtil.createClientCertificate(random, now, String.format(messages[1], hex));
        final KeyPairCreatedResponse response = new KeyPairCreatedResponse();
        response.certificates = List.of(CertificateInfo.fromX509Certificate(keyPair.certificate(), now, zone));
        response.certificates.getFirst().hasKey = true;
        response.key = new KeyEncoder().encode(keyPair.privateKey());
        // These lines override the flag set just above. The returned client certificate ends up
        // with hasKey false, hasExportableKey true, and keyPem holding the same encoded key as the
        // response's key field.
        response.certificates.getFirst().hasKey = false;
        response.certificates.getFirst().hasExportableKey = true;
        response.certificates.getFirst().keyPem = response.key;
        return Response.status(Status.CREATED).entity(response).build();
    }

    /**
     * Same flow as the RADIUS server endpoint, but the common name is formatted with messages[4].
     */
    @POST
    @Path("key-pairs/ldap-server")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response createLdapServerKeyPair(ServerKeyPairRequest request) {
        final Set<ConstraintViolation<ServerKeyPairRequest>> violations = new ConstraintValidatorRunner().validate(request, KeyPairRequestGroup.class);
        if (!violations.isEmpty()) {
            return Response.status(Status.BAD_REQUEST).entity(Result.fromViolations(violations)).build();
        }

        final var now = clock.now();
        final var zone = clock.zoneById(configurationStore.getConfig().getSettings().getTimeZoneId());

        final CertificateKeyPair keyPair = CertificateUtil.createServerCertificate(random, now, String.format(messages[4], request.commonName), request.sans);
        final KeyPairCreatedResponse response = new KeyPairCreatedResponse();
        response.certificates = List.of(CertificateInfo.fromX509Certificate(keyPair.certificate(), now, zone));
        response.certificates.getFirst().hasKey = true;
        response.key = new com.zenmetor.ubiquitous.keys.KeyEncoder().encode(keyPair.privateKey());
        return Response.status(Status.CREATED).entity(response).build();
    }

    /**
     * Nine entries, filled once by the static initializer below. Indexes 5, 4 and 1 are format
     * strings and the rest are error texts.
     */
    private static final String[] messages;
    // Decodes the message table from two encoded strings of length-prefixed parts.
    static {
        String[] decoded = new String[9];
        int count = 0;
        String encoded = "";
        int length = "".length();
        // The first part's length is fixed at 12. Every later part is preceded by one character
        // whose code gives its length.
        char partLength = '\f';
        // Starts at -1 because each part read first advances offset past the length character, so
        // the first part begins at index 0.
        int offset = -1;

        outer:
        while (true) {
            // The first string's parts are decoded with key 57. After the switch to the second
            // string, key becomes 8.
            int key = 57;
            offset++;
            String part = encoded.substring(offset, offset + partLength);
            int pass = -1;
            while (true) {
                char[] chars = part.toCharArray();
                int index = 0;
                do {
                    int mask;
                    // The mask cycles with period 7 over character positions. Positions 5 and 6
                    // both use 66.
                    switch (index % 7) {
                        case 0:
                            mask = 87;
                            break;
                        case 1:
                            mask = 48;
                            break;
                        case 2:
                            mask = 76;
                            break;
                        case 3:
                            mask = 126;
                            break;
                        case 4:
                            mask = 55;
                            break;
                        case 5:
                            mask = 66;
                            break;
                        default:
                            mask = 66;
                            break;
                    }
                    // Each character is XORed with key ^ mask. With key 57 at position 0 that
                    // value is 57 ^ 87 = 110.
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                } while (index < chars.length);
                // Interning makes each decoded entry share the canonical String instance for its
                // value.
                String value = new String(chars).intern();
                // Pass -1 reads the first string and pass 0 reads the second. Only pass 0
                // publishes the array and leaves the loops once its input is exhausted.
                switch (pass) {
                    case 0:
                        decoded[count++] = value;
                        // When a part ends before the input does, the next character supplies the
                        // following part's length, and the loop goes on reading.
                        if ((offset += partLength) < length) {
                            partLength = encoded.charAt(offset);
                            break;
                        }
                        messages = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += partLength) < length) {
                            partLength = encoded.charAt(offset);
                            continue outer;
                        }
                        // Exhausting the first string resets the input, length and offset state so
                        // the second string is read from its start with a 12-character first part.
                        encoded = "";
                        length = "".length();
                        partLength = '\f';
                        offset = -1;
                        break;
                }
                // From here on, the inner loop handles the second string, and offset again skips
                // the length character before the next part.
                key = 8;
                offset++;
                part = encoded.substring(offset, offset + partLength);
                pass = 0;
            }
        }
    }
}
