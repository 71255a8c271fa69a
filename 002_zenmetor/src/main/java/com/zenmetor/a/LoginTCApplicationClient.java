/*
 * Wraps a remote application API over java.net.http. The constructor turns the host, proxy and
 * trust settings into a base URI and an HttpClient. Each public method builds a request with the
 * common headers, sends it synchronously, accepts one expected status code and maps the JSON or
 * byte body into a result. Instances share one HttpClient through static fields guarded by a lock,
 * and it is rebuilt only when a new instance's host, proxy or trust settings differ from the ones
 * last stored. Paths, header names and messages come from a static string table that the class
 * initialiser fills before any instance can be built.
 */
package com.zenmetor.a;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmetor.ubiquitous.config.AccountConfig;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.Options;
import com.zenmetor.ubiquitous.keyloader.CertificateStores;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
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
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Each instance holds one application's host, id and key, plus its client and mapper. IO failures
 * and unexpected statuses become LoginTCApplicationClientException, while InterruptedException
 * from send passes straight to the caller.
 */
public class LoginTCApplicationClient
{
    /**
     * apiHost, applicationId and apiKey must be non-null or a NullPointerException is thrown.
     * proxyAccount and options may be null: a null proxyAccount means no proxy, and null options
     * means system certificates only with no extra certificates.
     */
    public LoginTCApplicationClient(String apiHost, String applicationId, String apiKey, AccountConfig proxyAccount, Options options)
    {
        this.apiHost = Objects.requireNonNull(apiHost);
        this.applicationId = Objects.requireNonNull(applicationId);
        this.apiKey = Objects.requireNonNull(apiKey);

        String proxyHost = null;
        Integer proxyPort = null;
        String proxyUsername = null;
        String proxyPassword = null;

        if (proxyAccount != null)
        {
            proxyHost = proxyAccount.getHost();
            proxyPort = proxyAccount.getPort();
            proxyUsername = proxyAccount.getUsername();
            // The password wrapper is unwrapped only when present, so an account without a
            // password leaves proxyPassword null and no authenticator is installed later.
            proxyPassword = proxyAccount.getPassword() == null ? null : proxyAccount.getPassword().getValue();
        }

        // These defaults make the trust check further down skip the custom SSL context, so the
        // client keeps the JDK default.
        Boolean trustUseSystemCertificates = true;
        List<Certificate> trustCertificates = List.of();

        if (options != null)
        {
            trustUseSystemCertificates = options.isUseSystemCertificates();
            trustCertificates = options.getCertificates();
        }

        try
        {
            // Built once, with a scheme taken from the string table and an empty path. uriForPath
            // later reuses only its scheme and host. A malformed host is rethrown unchecked,
            // wrapping the URISyntaxException.
            baseUri = new URI(constants[20], this.apiHost, "", null);
        }
        catch (URISyntaxException e)
        {
            throw new RuntimeException(e);
        }

        // The lock covers both comparing and storing the shared fields, and finally releases it.
        // Without it, two constructors could interleave, one reading half-updated settings or
        // overwriting the other's client.
        LoginTCApplicationClient.SHARED_HTTP_CLIENT_LOCK.lock();

        try
        {
            // Objects.equals lets null settings compare without error. The first instance always
            // builds, because sharedApiHost starts null and apiHost cannot be null. Example: two
            // instances with the same host and no proxy or options share one client. A third with
            // a different proxy port builds a new one and replaces the shared fields, while the
            // earlier instances keep the reference they already hold.
            boolean buildNewHttpClient = !Objects.equals(LoginTCApplicationClient.sharedApiHost, apiHost);
            buildNewHttpClient = buildNewHttpClient || !Objects.equals(LoginTCApplicationClient.sharedProxyHost, proxyHost);
            buildNewHttpClient = buildNewHttpClient || !Objects.equals(LoginTCApplicationClient.sharedProxyPort, proxyPort);
            buildNewHttpClient = buildNewHttpClient || !Objects.equals(LoginTCApplicationClient.sharedProxyUsername, proxyUsername);
            buildNewHttpClient = buildNewHttpClient || !Objects.equals(LoginTCApplicationClient.sharedProxyPassword, proxyPassword);
            buildNewHttpClient = buildNewHttpClient || !Objects.equals(LoginTCApplicationClient.sharedTrustUseSystemCertificates, trustUseSystemCertificates);
            // List.equals compares element by element in order, so the same certificates in a
            // different order count as a change and force a rebuild.
            buildNewHttpClient = buildNewHttpClient || !Objects.equals(LoginTCApplicationClient.sharedTrustCertificates, trustCertificates);

            if (buildNewHttpClient)
            {
                HttpClient.Builder builder = HttpClient.newBuilder();

                // A proxy is set only when both host and port are present. Credentials are
                // attached only when there is a proxy and both username and password are non-null.
                if ((proxyHost != null) && (proxyPort != null))
                {
                    builder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));

                    if ((proxyUsername != null) && (proxyPassword != null))
                    {
                        // The authenticator answers every authentication request from this client
                        // with the same fixed credentials.
                        builder.authenticator(new FinalProxyAuthenticator(proxyUsername, proxyPassword));
                    }
                }

                // The default context is kept only when the system certificates alone are trusted.
                if (!trustUseSystemCertificates || !trustCertificates.isEmpty())
                {
                    try
                    {
                        final TrustManagerFactory trustFactory = newTrustManagerFactory(trustUseSystemCertificates, trustCertificates);

                        // The protocol name comes from the string table. Passing null key managers
                        // means no client certificate is offered, and a null SecureRandom selects
                        // the default source.
                        final SSLContext sslContext = SSLContext.getInstance(constants[28]);
                        sslContext.init(null, trustFactory.getTrustManagers(), null);

                        builder.sslContext(sslContext);
                    }
                    catch (GeneralSecurityException | IOException e)
                    {
                        // Failures while building trust are thrown unchecked. The constructor then
                        // fails before the shared fields are assigned, so the previously stored
                        // client and settings stay in place.
                        throw new RuntimeException(e);
                    }
                }

                httpClient = builder.build();

                // The shared fields are written only after build() succeeds, so they always
                // describe the client stored beside them.
                LoginTCApplicationClient.sharedHttpClient = httpClient;
                LoginTCApplicationClient.sharedApiHost = apiHost;
                LoginTCApplicationClient.sharedProxyHost = proxyHost;
                LoginTCApplicationClient.sharedProxyPort = proxyPort;
                LoginTCApplicationClient.sharedProxyUsername = proxyUsername;
                LoginTCApplicationClient.sharedProxyPassword = proxyPassword;
                LoginTCApplicationClient.sharedTrustUseSystemCertificates = trustUseSystemCertificates;
                LoginTCApplicationClient.sharedTrustCertificates = trustCertificates;
            }
            else
            {
                // The settings match, so this instance reuses the client built earlier instead of
                // opening a new connection pool.
                httpClient = LoginTCApplicationClient.sharedHttpClient;
            }
        }
        finally
        {
            LoginTCApplicationClient.SHARED_HTTP_CLIENT_LOCK.unlock();
        }

        // Each instance gets its own mapper. It accepts enum names in any case and does not fail
        // on unknown or ignored properties, missing or null creator properties, nulls for
        // primitives, numbers for enums or duplicate tree keys. Responses with extra, absent or
        // loosely typed fields therefore still deserialize.
        objectMapper = new ObjectMapper();
        objectMapper.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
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
     * Sends a GET to a path formatted with the application id and accepts only 200. Any other
     * status throws with a table prefix plus the code, without the body. Send or parse
     * IOExceptions, timeouts included, are wrapped in the client exception.
     */
    public Application getApplication() throws LoginTCApplicationClientException, InterruptedException
    {
        final HttpRequest httpRequest = httpRequestBuilder().
                GET().
                uri(uriForPath(String.format(constants[3], applicationId))).
                build();

        try
        {
            final HttpResponse<String> httpResponse = httpClient.
                    send(httpRequest, HttpResponse.BodyHandlers.ofString());

            if (httpResponse.statusCode() != 200)
            {
                throw new LoginTCApplicationClientException(constants[18] + httpResponse.statusCode());
            }

            return objectMapper.readValue(httpResponse.body(), Application.class);
        }
        catch (IOException e)
        {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Fetches raw bytes with an Accept-style header from the table. Any status but 200 throws with
     * the status code, and the body is returned as received.
     */
    public byte[] getApplicationDomainImage() throws LoginTCApplicationClientException, InterruptedException
    {
        final HttpRequest httpRequest = httpRequestBuilder().
                GET().
                uri(uriForPath(String.format(constants[16], applicationId))).
                header(constants[11], constants[24]).
                build();

        try
        {
            final HttpResponse<byte[]> httpResponse = httpClient.
                    send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());

            if (httpResponse.statusCode() != 200)
            {
                throw new LoginTCApplicationClientException(constants[19] + httpResponse.statusCode());
            }

            return httpResponse.body();
        }
        catch (IOException e)
        {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Three outcomes: 200 returns the bytes, 404 returns Optional.empty() so a missing icon is not
     * an error, and anything else, for example 500, throws with "500" appended to the table
     * prefix.
     */
    public Optional<byte[]> getApplicationTypeIcon() throws LoginTCApplicationClientException, InterruptedException
    {
        final HttpRequest httpRequest = httpRequestBuilder().
                GET().
                uri(uriForPath(String.format(constants[17], applicationId))).
                header(constants[11], constants[10]).
                build();

        try
        {
            final HttpResponse<byte[]> httpResponse = httpClient.
                    send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());

            if (httpResponse.statusCode() == 200)
            {
                return Optional.of(httpResponse.body());
            }
            else if (httpResponse.statusCode() == 404)
            {
                return Optional.empty();
            }
            else
            {
                throw new LoginTCApplicationClientException(constants[19] + httpResponse.statusCode());
            }
        }
        catch (IOException e)
        {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * The request is serialized to JSON bytes inside the try, so a serialization failure (an
     * IOException subtype) also becomes the client exception. Only 201 counts as success. Other
     * statuses throw with generateUnexpectedStatusMessage, which includes the response body when
     * there is one.
     */
    public AuthenticationSession createSession(SessionRequest sessionRequest) throws LoginTCApplicationClientException, InterruptedException
    {
        try
        {
            final HttpRequest httpRequest = httpRequestBuilder().
                    POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(sessionRequest))).
                    uri(uriForPath(String.format(constants[15], applicationId))).
                    header(constants[1], constants[27]).
                    header(constants[11], constants[27]).
                    build();

            final HttpResponse<String> httpResponse = httpClient.
                    send(httpRequest, HttpResponse.BodyHandlers.ofString());

            if (httpResponse.statusCode() != 201)
            {
                throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
            }

            return objectMapper.readValue(httpResponse.body(), AuthenticationSession.class);
        }
        catch (IOException e)
        {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Follows the same flow as createSession, with its own path and request type. Only 201 counts
     * as success.
     */
    public AuthenticationSession createSessionPhoneCall(PhoneCallSessionRequest phoneCallSessionRequest)
            throws LoginTCApplicationClientException, InterruptedException
    {
        try
        {
            final HttpRequest httpRequest = httpRequestBuilder().
                    POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(phoneCallSessionRequest))).
                    uri(uriForPath(String.format(constants[2], applicationId))).
                    header(constants[1], constants[27]).
                    header(constants[11], constants[27]).
                    build();

            final HttpResponse<String> httpResponse = httpClient.
                    send(httpRequest, HttpResponse.BodyHandlers.ofString());

            if (httpResponse.statusCode() != 201)
            {
                throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
            }

            return objectMapper.readValue(httpResponse.body(), AuthenticationSession.class);
        }
        catch (IOException e)
        {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * The session id is formatted straight into the path next to the application id. Any quoting
     * of characters illegal in a path happens in uriForPath's URI constructor. Only 200 is
     * accepted.
     */
    public AuthenticationSession getSession(String sessionId) throws LoginTCApplicationClientException, InterruptedException
    {
        try
        {
            final HttpRequest httpRequest = httpRequestBuilder().
                    GET().
                    uri(uriForPath(String.format(constants[13], applicationId, sessionId))).
                    header(constants[11], constants[27]).
                    build();

            final HttpResponse<String> httpResponse = httpClient.
                    send(httpRequest, HttpResponse.BodyHandlers.ofString());

            if (httpResponse.statusCode() != 200)
            {
                throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
            }

            return objectMapper.readValue(httpResponse.body(), AuthenticationSession.class);
        }
        catch (IOException e)
        {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Returns nothing. Success is a 200 alone and the response body is never parsed, though a
     * non-200 body still goes into the error message.
     */
    public void createDeliverableOtpSms(OtpSmsRequest otpSmsRequest) throws LoginTCApplicationClientException, InterruptedException
    {
        try
        {
            final HttpRequest httpRequest = httpRequestBuilder().
                    POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(otpSmsRequest))).
                    uri(uriForPath(String.format(constants[26], applicationId, constants[6]))).
                    header(constants[1], constants[27]).
                    header(constants[11], constants[27]).
                    build();

            final HttpResponse<String> httpResponse = httpClient.
                    send(httpRequest, HttpResponse.BodyHandlers.ofString());

            if (httpResponse.statusCode() != 200)
            {
                throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
            }
        }
        catch (IOException e)
        {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Same flow as the SMS variant, with its own path and request type. Only a 200 is accepted and
     * the body is ignored.
     */
    public void createDeliverableOtpEmail(OtpEmailRequest otpEmailRequest) throws LoginTCApplicationClientException, InterruptedException
    {
        try
        {
            final HttpRequest httpRequest = httpRequestBuilder().
                    POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(otpEmailRequest))).
                    uri(uriForPath(String.format(constants[9], applicationId, constants[7]))).
                    header(constants[21], constants[27]).
                    header(constants[11], constants[27]).
                    build();

            final HttpResponse<String> httpResponse = httpClient.
                    send(httpRequest, HttpResponse.BodyHandlers.ofString());

            if (httpResponse.statusCode() != 200)
            {
                throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
            }
        }
        catch (IOException e)
        {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Posts the serialized request and parses a GridChallenge, treating only 201 as success.
     */
    public GridChallenge createGridChallenge(GridChallengeRequest gridChallengeRequest) throws LoginTCApplicationClientException, InterruptedException
    {
        try
        {
            final HttpRequest httpRequest = httpRequestBuilder().
                    POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(gridChallengeRequest))).
                    uri(uriForPath(String.format(constants[25], applicationId, constants[6]))).
                    header(constants[1], constants[27]).
                    header(constants[11], constants[27]).
                    build();

            final HttpResponse<String> httpResponse = httpClient.
                    send(httpRequest, HttpResponse.BodyHandlers.ofString());

            if (httpResponse.statusCode() != 201)
            {
                throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
            }

            return objectMapper.readValue(httpResponse.body(), GridChallenge.class);
        }
        catch (IOException e)
        {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Sends a GET with the identifier formatted into the path and a header pair from the table
     * that differs from the JSON header pair the other methods use. Only 200 is accepted before
     * the body is parsed.
     */
    public NumberMatchingSettings getUserPolicySettings(String identifier) throws LoginTCApplicationClientException, InterruptedException
    {
        try
        {
            final HttpRequest httpRequest = httpRequestBuilder().
                    GET().
                    uri(uriForPath(String.format(constants[23], applicationId, identifier))).
                    header(constants[4], constants[0]).
                    build();

            final HttpResponse<String> httpResponse = httpClient.
                    send(httpRequest, HttpResponse.BodyHandlers.ofString());

            if (httpResponse.statusCode() != 200)
            {
                throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
            }

            return objectMapper.readValue(httpResponse.body(), NumberMatchingSettings.class);
        }
        catch (IOException e)
        {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Same create pattern as createSession: JSON body, 201 required, body parsed into a
     * Transaction.
     */
    public Transaction createTransaction(TransactionRequest transactionRequest) throws LoginTCApplicationClientException, InterruptedException
    {
        try
        {
            final HttpRequest httpRequest = httpRequestBuilder().
                    POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(transactionRequest))).
                    uri(uriForPath(String.format(constants[8], applicationId))).
                    header(constants[1], constants[27]).
                    header(constants[11], constants[27]).
                    build();

            final HttpResponse<String> httpResponse = httpClient.
                    send(httpRequest, HttpResponse.BodyHandlers.ofString());

            if (httpResponse.statusCode() != 201)
            {
                throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
            }

            return objectMapper.readValue(httpResponse.body(), Transaction.class);
        }
        catch (IOException e)
        {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * The deletion is sent as a POST carrying a JSON body, not an HTTP DELETE, to a path built
     * from both ids. Only 200 is accepted and the body is parsed into a TransactionDeletion.
     */
    public TransactionDeletion deleteTransaction(DeleteTransactionRequest deleteTransactionRequest, String transactionId) throws LoginTCApplicationClientException, InterruptedException
    {
        try
        {
            final HttpRequest httpRequest = httpRequestBuilder().
                    POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(deleteTransactionRequest))).
                    uri(uriForPath(String.format(constants[30], applicationId, transactionId))).
                    header(constants[1], constants[27]).
                    header(constants[11], constants[27]).
                    build();

            final HttpResponse<String> httpResponse = httpClient.
                    send(httpRequest, HttpResponse.BodyHandlers.ofString());

            if (httpResponse.statusCode() != 200)
            {
                throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
            }

            return objectMapper.readValue(httpResponse.body(), TransactionDeletion.class);
        }
        catch (IOException e)
        {
            throw new LoginTCApplicationClientException(e);
        }
    }

    /**
     * Every request starts here with the agent header, an authorization header formatted around
     * apiKey, and the per-request timeout. Callers add the method, URI and any further headers.
     * When the timeout is exceeded, send throws HttpTimeoutException, an IOException, which
     * callers wrap into the client exception.
     */
    private HttpRequest.Builder httpRequestBuilder()
    {
        return HttpRequest.newBuilder().
                header(constants[5], USER_AGENT).
                header(constants[12], String.format(constants[29], apiKey)).
                timeout(timeoutDuration);
    }

    /**
     * Combines the stored scheme and host with the given path, with no query or fragment. The
     * multi-argument URI constructor quotes characters not legal in a path. It throws when a path
     * is given that does not start with '/', and that error is rethrown unchecked here.
     */
    private URI uriForPath(String path)
    {
        try
        {
            return new URI(baseUri.getScheme(), baseUri.getHost(), path, null);
        }
        catch (URISyntaxException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the error text from the table prefix and the status code, then appends a separator
     * and the body only when the body is non-null and non-empty. Example: status 400 with body "x"
     * gives prefix + "400" + separator + "x", and status 500 with an empty body gives prefix +
     * "500".
     */
    private static String generateUnexpectedStatusMessage(HttpResponse<String> httpResponse)
    {
        String unexpectedStatusMessage = constants[19] + httpResponse.statusCode();

        if ((httpResponse.body() != null) && !httpResponse.body().isEmpty())
        {
            unexpectedStatusMessage += constants[14] + httpResponse.body();
        }

        return unexpectedStatusMessage;
    }

    /**
     * When system certificates are wanted, a default factory initialised with a null KeyStore
     * exposes the JDK trust store, and the issuers of each X509 trust manager are collected. The
     * supplied certificates are then appended and the list is loaded into a new KeyStore and
     * factory. The result trusts the union of both sets, or only the supplied certificates when
     * system trust is off.
     */
    private static TrustManagerFactory newTrustManagerFactory(boolean trustUseSystemCertificates, List<Certificate> trustCertificates)
            throws GeneralSecurityException, IOException
    {
        final List<Certificate> trustIssuers = new ArrayList<>();

        if (trustUseSystemCertificates)
        {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);

            for (TrustManager trustManager : trustManagerFactory.getTrustManagers())
            {
                if (trustManager instanceof X509TrustManager)
                {
                    trustIssuers.addAll(Arrays.asList(((X509TrustManager) trustManager).getAcceptedIssuers()));
                }
            }
        }

        // Add the supplied certificates to trusted certificates.
        trustIssuers.addAll(trustCertificates);

        final TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        final KeyStore trustStore = CertificateStores.createKeyStore(trustIssuers);

        trustFactory.init(trustStore);
        return trustFactory;
    }

    /**
     * Applied to every request through httpRequestBuilder: a response not received within three
     * seconds fails the call.
     */
    private final static Duration timeoutDuration = Duration.ofSeconds(3);

    /**
     * Assigned once in the static initialiser by formatting a table entry with the package
     * implementation version. String.format renders a missing version (null) as "null".
     */
    private final static String USER_AGENT;

    private final static Lock SHARED_HTTP_CLIENT_LOCK = new ReentrantLock();
    /**
     * These hold the settings the current shared client was built with. They are read and written
     * only while SHARED_HTTP_CLIENT_LOCK is held and start null until the first instance is
     * constructed.
     */
    private static HttpClient sharedHttpClient = null;
    private static String sharedApiHost = null;
    private static String sharedProxyHost = null;
    private static Integer sharedProxyPort = null;
    private static String sharedProxyUsername = null;
    private static String sharedProxyPassword = null;
    private static Boolean sharedTrustUseSystemCertificates = null;
    private static List<Certificate> sharedTrustCertificates = null;

    private final String apiHost;
    private final String applicationId;
    private final String apiKey;
    private final URI baseUri;

    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    /**
     * A plain static setter without locking. The static initialiser calls it with null before
     * filling the table.
     */
    public static void setFlowState(Directory[] flowState) {
        LoginTCApplicationClient.flowState = flowState;
    }

    public static Directory[] getFlowState() {
        return flowState;
    }

    private static Directory[] flowState;

    static {
        // Decodes the string table from two length-prefixed data blocks.
        String[] strings = new String[31];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        setFlowState(null);
        // The first block starts with this fixed chunk length. After that, each chunk's length is
        // read from the character that follows the previous chunk.
        char chunkLength = '\u001f';
        int position = -1;
        int key = 5;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven values by position modulo 7, so positions 0 and 7
                // use the same one. It is XORed with the current block's key before being applied
                // to each character.
                switch (index % 7) {
                    case 0:
                        mask = 74;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 63;
                        break;
                    case 4:
                        mask = 109;
                        break;
                    case 5:
                        mask = 73;
                        break;
                    default:
                        mask = 57;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Entries are interned and stored in decoding order, so each index into constants
            // depends on the chunk order across both blocks, and the total must not exceed 31.
            strings[count++] = new String(chars).intern();
            position += chunkLength;
            // Chunks continue while data remains. When the first block runs out, the loop resets
            // for the second block with a new key and starting length, and it stops after the
            // second block runs out.
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0010';
            position = -1;
            key = 116;
            secondBlock = true;
        }
        // constants is assigned only after both blocks are processed, and USER_AGENT is formatted
        // afterwards because it reads entry 22 of the finished table.
        constants = strings;
        USER_AGENT = String.format(strings[22], LoginTCApplicationClient.class.getPackage().getImplementationVersion());
    }

    private static final String[] constants;

    /**
     * A non-static inner class that holds the proxy credentials given at construction. It builds a
     * fresh char array from the password on each request for authentication.
     */
    private final class FinalProxyAuthenticator extends Authenticator {
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(PROXY_USERNAME, PROXY_PASSWORD.toCharArray());
        }

        private final String PROXY_USERNAME;
        private final String PROXY_PASSWORD;

        FinalProxyAuthenticator(String proxyUsername, String proxyPassword) {
            PROXY_USERNAME = proxyUsername;
            PROXY_PASSWORD = proxyPassword;
        }
    }
}
