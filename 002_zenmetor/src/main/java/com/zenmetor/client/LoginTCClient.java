/*
 * Builds one HTTP client, with an optional proxy and optional custom certificate trust, and uses
 * it to send authenticated GET requests to a single API host. Results come back as JSON mapped by
 * a lenient Jackson mapper or as raw bytes. Every request takes its headers and timeout from
 * httpRequestBuilder and its address from uriForPath, which reuses the scheme and host fixed in
 * the constructor. The static initializer fills the shared strings table with header names, paths
 * and format patterns, and it must finish before USER_AGENT can be built from that table.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.zenmetor.ubiquitous.config.BinaryValue;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.keys.CertificateStores;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class LoginTCClient {

    /**
     * Set in the static block from a format pattern and the package implementation version. That
     * version is null when the manifest lacks it, and String.format then inserts the text "null".
     */
    private static final String USER_AGENT;

    /**
     * Applied per request through HttpRequest.Builder.timeout, so it limits the wait for each
     * response and is not a connect timeout.
     */
    private static final Duration timeoutDuration;

    /**
     * Built once in the constructor and shared by every call; Jackson mappers are safe to share
     * across threads once they are configured.
     */
    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;

    private final String apiHost;
    private final String apiKey;

    /**
     * Only its scheme and host are reused; uriForPath supplies a new path for every request.
     */
    private final URI baseUri;

    /**
     * A null apiHost or apiKey throws NullPointerException at once; a null httpProxy or httpTrust
     * means the JVM defaults are used.
     */
    public LoginTCClient(String apiHost, String apiKey, HttpProxy httpProxy, HttpTrust httpTrust) {
        this.apiHost = Objects.requireNonNull(apiHost);
        this.apiKey = Objects.requireNonNull(apiKey);

        try {
            // Uses an empty path; a host that cannot form a valid URI makes construction fail with
            // an unchecked exception.
            this.baseUri = new URI(strings[10], this.apiHost, "", null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        final HttpClient.Builder httpClientBuilder = HttpClient.newBuilder();

        // set up proxy, if necessary
        if (httpProxy != null) {
            final String proxyHost = httpProxy.getHost();
            final int proxyPort = httpProxy.getPort();

            final String proxyUsername = httpProxy.getUsername();

            final BinaryValue proxyPasswordBinary = httpProxy.getPassword();
            final String proxyPassword = proxyPasswordBinary == null ? null : proxyPasswordBinary.asString();

            // Without a proxy host the whole proxy section is ignored, credentials included; the
            // port is used exactly as given.
            if (proxyHost != null) {
                httpClientBuilder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));

                // credentials are only used together with a proxy host
                if (proxyUsername != null && proxyPassword != null) {
                    httpClientBuilder.authenticator(new ProxyAuthenticator(proxyUsername, proxyPassword));
                }
            }
        }

        // set up ssl context to trust certain CAs, if necessary
        if (httpTrust != null) {
            final boolean useSystem = httpTrust.isUseSystemCertificates();
            final List<Certificate> certificates = httpTrust.getCertificates();

            // A custom SSL context is needed only when system CAs are excluded or extra
            // certificates are added. With useSystem true and an empty list, the client keeps the
            // JVM's default trust. getCertificates must not return null, because the list is read
            // here or later in newTrustManagerFactory.
            if (!useSystem || !certificates.isEmpty()) {
                try {
                    final TrustManagerFactory factory = newTrustManagerFactory(useSystem, certificates);

                    final SSLContext context = SSLContext.getInstance(strings[12]);
                    // Null key managers mean no client certificate is offered, and a null random
                    // source selects the default.
                    context.init(null, factory.getTrustManagers(), null);
                    httpClientBuilder.sslContext(context);
                } catch (GeneralSecurityException | IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        this.httpClient = httpClientBuilder.build();

        objectMapper = new ObjectMapper();
        // Each disabled feature keeps unknown fields, nulls for primitives, numeric enums and
        // similar mismatches from failing deserialization, so the response classes tolerate extra
        // or missing JSON content.
        objectMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_MISSING_EXTERNAL_TYPE_ID_PROPERTY, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Unlike most methods below, it lets transport and JSON parse errors (Jackson's are
     * IOException subclasses) escape unwrapped. A status other than 200 throws, with the status
     * code formatted into the message.
     */
    public StatusResponse ping() throws LoginTCClientException, IOException, InterruptedException {
        HttpRequest request = httpRequestBuilder()
            .GET()
            .uri(uriForPath(strings[5]))
            .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() != HttpURLConnection.HTTP_OK) {
            throw new LoginTCClientException(String.format(strings[8], response.statusCode()));
        }

        return objectMapper.readValue(
            response.body(),
            objectMapper.getTypeFactory().constructType(StatusResponse.class)
        );
    }

    /**
     * Has the same error handling as ping, but a status other than 200 throws without a message.
     */
    public Organization getOrganization() throws LoginTCClientException, IOException, InterruptedException {
        HttpRequest request = httpRequestBuilder()
            .GET()
            .uri(uriForPath(strings[16]))
            .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() != HttpURLConnection.HTTP_OK) {
            throw new LoginTCClientException();
        }

        return objectMapper.readValue(
            response.body(),
            objectMapper.getTypeFactory().constructType(Organization.class)
        );
    }

    /**
     * Wraps network and parse failures alike in LoginTCClientException, so callers deal with one
     * checked type besides interruption.
     */
    public List<ApplicationDetails> getApplications() throws LoginTCClientException, InterruptedException {
        HttpRequest request = httpRequestBuilder()
            .GET()
            .uri(uriForPath(strings[1]))
            .build();

        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throw new LoginTCClientException();
            }

            // Because of type erasure, List.class alone would deserialize the elements as maps;
            // the collection type keeps each element as ApplicationDetails.
            CollectionType listType = objectMapper.getTypeFactory().constructCollectionType(List.class, ApplicationDetails.class);
            return objectMapper.readValue(response.body(), listType);
        } catch (IOException e) {
            throw new LoginTCClientException(e);
        }
    }

    public ApplicationDetails getApplication(String clientId) throws LoginTCClientException, InterruptedException {
        HttpRequest request = httpRequestBuilder()
            .GET()
            .uri(uriForPath(String.format(strings[14], clientId)))
            .build();

        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throw new LoginTCClientException();
            }

            return objectMapper.readValue(response.body(), ApplicationDetails.class);
        } catch (IOException e) {
            throw new LoginTCClientException(e);
        }
    }

    /**
     * Adds one extra header to the shared ones and returns the body bytes without checking them;
     * any status other than 200 throws.
     */
    public byte[] getApplicationDomainImage(String clientId) throws LoginTCClientException, InterruptedException {
        HttpRequest request = httpRequestBuilder()
            .GET()
            .uri(uriForPath(String.format(strings[3], clientId)))
            .header(strings[0], strings[6])
            .build();

        try {
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());

            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throw new LoginTCClientException();
            }

            return response.body();
        } catch (IOException e) {
            throw new LoginTCClientException(e);
        }
    }

    /**
     * Treats 404 as "no icon" and returns empty. Only 200 yields bytes, and every other status,
     * such as 500, throws.
     */
    public Optional<byte[]> getApplicationTypeIcon(String clientId) throws LoginTCClientException, InterruptedException {
        HttpRequest request = httpRequestBuilder()
            .GET()
            .uri(uriForPath(String.format(strings[9], clientId)))
            .header(strings[7], strings[15])
            .build();

        try {
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());

            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return Optional.of(response.body());
            }
            if (response.statusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return Optional.empty();
            }

            throw new LoginTCClientException();
        } catch (IOException e) {
            throw new LoginTCClientException(e);
        }
    }

    /**
     * Gives each call a new builder because builders are mutable. Every request carries the user
     * agent, an authorization-style header formatted from apiKey, and the three-second timeout.
     */
    private HttpRequest.Builder httpRequestBuilder() {
        return HttpRequest.newBuilder()
            .header(strings[4], USER_AGENT)
            .header(strings[13], String.format(strings[2], apiKey))
            .timeout(timeoutDuration);
    }

    /**
     * The multi-argument URI constructor quotes characters that are illegal in a path, so "a b"
     * becomes "a%20b". Because a host is present, the path must start with '/', or a
     * URISyntaxException is thrown and wrapped here.
     */
    private URI uriForPath(String path) {
        try {
            return new URI(baseUri.getScheme(), baseUri.getHost(), path, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Merges the JVM's accepted issuers (when useSystem is true) with the supplied certificates
     * into a single key store. For example, useSystem true plus one extra certificate trusts the
     * default CAs and that certificate together.
     */
    private static TrustManagerFactory newTrustManagerFactory(boolean useSystem, List<Certificate> certificates) throws GeneralSecurityException, IOException {
        List<Certificate> x509Certificates = new ArrayList<>();

        if (useSystem) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the JVM's default trust store.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    X509TrustManager x509tm = (X509TrustManager) tm;
                    x509Certificates.addAll(Arrays.asList(x509tm.getAcceptedIssuers()));
                }
            }
        }

        // Supplied certificates are appended after the system ones, and duplicates are not
        // removed.
        x509Certificates.addAll(certificates);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(CertificateStores.toKeyStore(x509Certificates));
        return tmf;
    }

    /**
     * Its positions are fixed: each method reads specific indexes, so reordering the decoding
     * would change which header, path or pattern every call uses.
     */
    private static final String[] strings;
    static {
        // Has room for seventeen values; count advances by one for each decoded segment across
        // both blobs.
        String[] decoded = new String[17];
        int count = 0;
        // two encoded blobs of length-prefixed segments, each with its own key
        String blob = "";
        int blobLength = blob.length();
        // Only the first segment's length is fixed here; each later length is read from the
        // character just before that segment.
        int segmentLength = 6;
        int key = 126;
        boolean secondBlob = false;
        int position = -1;
        // Each pass decodes one segment, stores it, and then either reads the next length or moves
        // on to the second blob.
        while (true) {
            position++;
            char[] chars = blob.substring(position, position + segmentLength).toCharArray();
            int i = 0;
            do {
                int mask;
                // The mask repeats every seven characters and is combined with the blob's key; XOR
                // with the same value reverses it, so decoding mirrors encoding.
                switch (i % 7) {
                    case 0:
                        mask = 24;
                        break;
                    case 1:
                        mask = 104;
                        break;
                    case 2:
                        mask = 124;
                        break;
                    case 3:
                        mask = 94;
                        break;
                    case 4:
                        mask = 47;
                        break;
                    case 5:
                        mask = 120;
                        break;
                    default:
                        mask = 95;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < chars.length);
            // Interning lets equal decoded values share one String instance.
            decoded[count++] = new String(chars).intern();

            // Moves position onto the length character; the increment at the top of the loop then
            // steps past it to the segment's first character.
            if ((position += segmentLength) < blobLength) {
                segmentLength = blob.charAt(position);
                continue;
            }
            if (secondBlob) {
                break;
            }
            // Switches to the second blob with its own first length and key; position is reset to
            // -1 so the next increment lands on 0.
            blob = "";
            blobLength = blob.length();
            segmentLength = 9;
            key = 59;
            position = -1;
            secondBlob = true;
        }

        // Published only after every segment is decoded, because USER_AGENT on the next line
        // already reads from the table.
        strings = decoded;

        USER_AGENT = String.format(strings[11], LoginTCClient.class.getPackage().getImplementationVersion());
        timeoutDuration = Duration.ofSeconds(3);
    }
}
