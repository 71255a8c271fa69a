/*
 * Wraps an HTTP client that sends authenticated GET requests to one host over a scheme and path
 * set from a decoded string table, and maps the responses to objects or raw bytes. The constructor
 * fixes the proxy, the TLS trust and a lenient Jackson mapper once, and every public call shares
 * them. Each request method builds its request through httpRequestBuilder and uriForPath, treats
 * 200 as success and raises the client exception for other statuses. The static initializer must
 * fill S before USER_AGENT is formatted from it.
 */
package com.zenmetor.a;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmetor.ubiquitous.config.AccountConfig;
import com.zenmetor.ubiquitous.config.Options;
import com.zenmetor.ubiquitous.keyloader.CertificateStores;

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

public class ApiClient {

    private static final String USER_AGENT;
    private static final Duration timeoutDuration;

    private final String apiHost;

    private final String apiKey;

    /**
     * Holds only the scheme and host, and uriForPath reads them back for every request.
     */
    private final URI baseUri;

    private final HttpClient httpClient;

    private final ObjectMapper objectMapper;

    /**
     * Hostname and apiKey must be non-null or requireNonNull throws NullPointerException; a null
     * accountConfig skips the proxy setup and a null options keeps the default SSL context.
     */
    public ApiClient(String hostname, String apiKey, AccountConfig accountConfig, Options options) {
        this.apiHost = Objects.requireNonNull(hostname);
        this.apiKey = Objects.requireNonNull(apiKey);

        try {
            // A URISyntaxException here becomes an unchecked RuntimeException, so a malformed
            // hostname fails construction.
            this.baseUri = new URI(S[8], this.apiHost, "", null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        HttpClient.Builder httpClientBuilder = HttpClient.newBuilder();

        if (accountConfig != null) {
            String proxyHost = accountConfig.getProxyHost();
            int proxyPort = accountConfig.getProxyPort();
            String proxyUser = accountConfig.getProxyUser();
            // The password is unwrapped through getValue only when a password object is present,
            // which keeps a missing password null instead of throwing.
            String proxyPassword = accountConfig.getProxyPassword() == null ? null : accountConfig.getProxyPassword().getValue();

            if (proxyHost != null) {
                httpClientBuilder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));

                // An authenticator is installed only when both the user and the password are set;
                // with a host alone the proxy is used without credentials.
                if (proxyUser != null && proxyPassword != null) {
                    httpClientBuilder.authenticator(new ProxyAuthenticator(this, proxyUser, proxyPassword));
                }
            }
        }

        if (options != null) {
            boolean useSystemTrust = options.isUseSystemTrust();
            List<Certificate> extraCertificates = options.getExtraCertificates();

            // The default SSL context already covers system trust when there are no extra certificates
            if (!useSystemTrust || !extraCertificates.isEmpty()) {
                try {
                    // A custom context is built when system trust is off or extra certificates are
                    // given, for example system trust on plus one extra certificate gives a store
                    // holding the system issuers and that certificate.
                    TrustManagerFactory trustManagerFactory = newTrustManagerFactory(useSystemTrust, extraCertificates);
                    SSLContext sslContext = SSLContext.getInstance(S[3]);
                    // Null key managers send no client certificate, and the null random source
                    // lets the context pick its default.
                    sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                    httpClientBuilder.sslContext(sslContext);

                } catch (GeneralSecurityException | IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // The built client is immutable and reused for all requests from this instance.
        this.httpClient = httpClientBuilder.build();

        this.objectMapper = new ObjectMapper();
        // These settings make deserialization lenient, so unknown fields, nulls for primitives or
        // numeric enums in a response do not fail the call.
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES, false);
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_MISSING_EXTERNAL_TYPE_ID_PROPERTY, false);
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES, false);
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS, false);
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY, false);
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Parse failures surface as IOException, because Jackson's processing exceptions extend it and
     * this method does not wrap them.
     */
    public StatusResponse ping() throws LoginTCClientException, IOException, InterruptedException {
        StatusResponse statusResponse;

        HttpRequest httpRequest = httpRequestBuilder().GET().uri(uriForPath(S[15])).build();
        HttpResponse<String> httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

        if (httpResponse.statusCode() == HttpURLConnection.HTTP_OK) {
            statusResponse = this.objectMapper.readValue(httpResponse.body(), this.objectMapper.getTypeFactory().constructType(StatusResponse.class));

        } else {
            // Only this method puts the status code into the exception message.
            throw new LoginTCClientException(String.format(S[7], httpResponse.statusCode()));
        }

        return statusResponse;
    }

    public Organization getOrganization() throws LoginTCClientException, IOException, InterruptedException {
        Organization organization;

        HttpRequest httpRequest = httpRequestBuilder().GET().uri(uriForPath(S[12])).build();
        HttpResponse<String> httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

        if (httpResponse.statusCode() == HttpURLConnection.HTTP_OK) {
            organization = this.objectMapper.readValue(httpResponse.body(), this.objectMapper.getTypeFactory().constructType(Organization.class));

        } else {
            // Like ping, an IOException from sending or parsing propagates unwrapped.
            throw new LoginTCClientException();
        }

        return organization;
    }

    public List<Application> getApplications() throws LoginTCClientException, InterruptedException {
        List<Application> applications;

        HttpRequest httpRequest = httpRequestBuilder().GET().uri(uriForPath(S[13])).build();

        try {
            HttpResponse<String> httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

            if (httpResponse.statusCode() == HttpURLConnection.HTTP_OK) {
                // A collection type is needed so that Jackson builds Application elements rather
                // than generic maps.
                applications = this.objectMapper.readValue(httpResponse.body(), this.objectMapper.getTypeFactory().constructCollectionType(List.class, Application.class));

            } else {
                throw new LoginTCClientException();
            }

        } catch (IOException e) {
            // Send failures and JSON parse failures alike are wrapped in the client exception, so
            // callers see one checked type besides InterruptedException.
            throw new LoginTCClientException(e);
        }

        return applications;
    }

    public Application getApplication(String applicationId) throws LoginTCClientException, InterruptedException {
        Application application;

        // The identifier is inserted with String.format, and the multi-argument URI constructor in
        // uriForPath quotes illegal characters, so a space becomes %20.
        HttpRequest httpRequest = httpRequestBuilder().GET().uri(uriForPath(String.format(S[2], applicationId))).build();

        try {
            HttpResponse<String> httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

            if (httpResponse.statusCode() == HttpURLConnection.HTTP_OK) {
                application = this.objectMapper.readValue(httpResponse.body(), Application.class);

            } else {
                throw new LoginTCClientException();
            }

        } catch (IOException e) {
            throw new LoginTCClientException(e);
        }

        return application;
    }

    public byte[] getApplicationDomainImage(String applicationId) throws LoginTCClientException, InterruptedException {
        byte[] imageBytes;

        // Unlike the JSON methods, this adds an extra request header and reads the body as raw
        // bytes without parsing.
        HttpRequest httpRequest = httpRequestBuilder().GET().uri(uriForPath(String.format(S[1], applicationId))).header(S[14], S[6]).build();
        HttpResponse<byte[]> httpResponse = null;

        try {
            httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());

        } catch (IOException e) {
            throw new LoginTCClientException(e);
        }

        // The status check sits outside the try, so a non-200 answer throws the client exception
        // without a wrapped cause.
        if (httpResponse.statusCode() == HttpURLConnection.HTTP_OK) {
            imageBytes = httpResponse.body();

        } else {
            throw new LoginTCClientException();
        }

        return imageBytes;
    }

    /**
     * A missing icon is reported as an empty Optional rather than an exception.
     */
    public Optional<byte[]> getApplicationTypeIcon(String application) throws LoginTCClientException, InterruptedException {
        Optional<byte[]> typeIcon;

        HttpRequest httpRequest = httpRequestBuilder().GET().uri(uriForPath(String.format(S[10], application))).header(S[4], S[11]).build();
        HttpResponse<byte[]> httpResponse = null;

        try {
            httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());

        } catch (IOException e) {
            throw new LoginTCClientException(e);
        }

        if (httpResponse.statusCode() == HttpURLConnection.HTTP_OK) {
            typeIcon = Optional.of(httpResponse.body());

        } else if (httpResponse.statusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            // A 404 is treated as "no icon" and every other non-200 status still throws.
            typeIcon = Optional.empty();

        } else {
            throw new LoginTCClientException();
        }

        return typeIcon;
    }

    /**
     * Every request carries two headers, the second formatted from the API key, and a three-second
     * response timeout that applies per request.
     */
    private HttpRequest.Builder httpRequestBuilder() {
        return HttpRequest.newBuilder()
                .header(S[5], USER_AGENT)
                .header(S[9], String.format(S[0], this.apiKey))
                .timeout(timeoutDuration);
    }

    /**
     * The base path is replaced by the given one and no query or fragment is added; since a host
     * is present, a relative path makes the constructor throw, which is rethrown unchecked.
     */
    private URI uriForPath(String path) {
        URI uri;

        try {
            uri = new URI(this.baseUri.getScheme(), this.baseUri.getHost(), path, null);

        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        return uri;
    }

    /**
     * Builds one trust store from the platform's accepted issuers, when requested, plus the extra
     * certificates, and returns a factory over it.
     */
    private static TrustManagerFactory newTrustManagerFactory(boolean useSystemTrust, List<Certificate> extraCertificates)
            throws GeneralSecurityException, IOException {
        TrustManagerFactory trustManagerFactory;

        List<Certificate> certificates = new ArrayList<>();

        if (useSystemTrust) {
            TrustManagerFactory systemTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initializing with a null KeyStore makes the factory load the platform's default
            // trust material.
            systemTrustManagerFactory.init((KeyStore) null);

            for (TrustManager trustManager : systemTrustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                    // Only X509 trust managers expose accepted issuers, so other kinds are
                    // skipped.
                    certificates.addAll(Arrays.asList(x509TrustManager.getAcceptedIssuers()));
                }
            }
        }

        // Extra certificates are always added, after the system issuers when those are used.
        certificates.addAll(extraCertificates);

        trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(CertificateStores.toKeyStore(certificates));

        return trustManagerFactory;
    }

    /**
     * Decoded strings for the scheme, protocol, paths, header names and values and format patterns
     * used above.
     */
    private static final String[] S;

    // Decodes the string table: two encoded blocks of length-prefixed parts, each part XORed with a key and a 7-entry table
    static {
        String[] strings = new String[17];
        int index = 0;
        String data = "";
        int dataLength = data.length();
        // The first part's length is fixed here, and each later part's length is read from the
        // character just before it.
        char partLength = 16;
        int position = -1;
        int key = 101;
        boolean secondBlock = false;

        while (true) {
            // The pre-increment runs before the end index is computed, so the first pass takes [0,
            // 16) and a later part starting after a length character at 16 takes [17, 17 +
            // length).
            String part = data.substring(++position, position + partLength);
            char[] chars = part.toCharArray();
            int i = 0;
            do {
                int mask;
                // The mask cycles through seven values by character index, so index 7 reuses the
                // mask of index 0.
                switch (i % 7) {
                    case 0:
                        mask = 51;
                        break;
                    case 1:
                        mask = 67;
                        break;
                    case 2:
                        mask = 68;
                        break;
                    case 3:
                        mask = 33;
                        break;
                    case 4:
                        mask = 56;
                        break;
                    case 5:
                        mask = 104;
                        break;
                    default:
                        mask = 101;
                        break;
                }
                // Each character is XORed with the block key combined with the cycling mask, for
                // example key 101 and mask 51 give 101 ^ 51 = 86.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < chars.length);

            // Interning lets equal decoded strings share one instance.
            strings[index++] = new String(chars).intern();

            // Moving past the current part lands on the next length character; while it lies
            // inside the data, that character sets the next part's size.
            if ((position += partLength) < dataLength) {
                partLength = data.charAt(position);
                continue;
            }

            // The flag ensures that the loop ends after the second block is exhausted rather than
            // restarting.
            if (secondBlock) {
                break;
            }

            // The second block restarts with its own data, a first length of 9 and key 95, and
            // writes into the same array after the first block's entries.
            data = "";
            dataLength = data.length();
            partLength = '\t';
            position = -1;
            key = 95;
            secondBlock = true;
        }

        S = strings;
        // This must run after S is assigned; getImplementationVersion is null when the package has
        // no manifest version, and String.format then writes "null".
        USER_AGENT = String.format(S[16], ApiClient.class.getPackage().getImplementationVersion());
        timeoutDuration = Duration.ofSeconds(3L);
    }
}
