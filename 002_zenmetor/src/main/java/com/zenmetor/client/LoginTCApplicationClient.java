/*
 * Wraps a remote HTTP API for one application ID and API key, turning each operation into a JSON
 * or binary request and checking the exact status code it expects. The constructor resolves the
 * proxy and trust settings and then takes an `HttpClient` under a static lock. It reuses the last
 * client built by any instance when every setting matches, or builds and records a new one. Each
 * public call starts from `httpRequestBuilder` for the common headers and timeout and resolves its
 * path with `uriForPath`. Failed calls raise `LoginTCApplicationClientException`, whether from an
 * unexpected status or an I/O error.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.keys.CertificateStores;

import java.io.IOException;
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
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Instances keep no mutable state of their own after construction, so concurrent calls on one
 * instance share only the `HttpClient` and the `ObjectMapper`.
 */
public class LoginTCApplicationClient {

  // Encoded string table, decoded once when the class is loaded
  private static final String[] STRINGS = decodeStrings();

  /**
   * Guards every `shared*` field below, so the compare-then-replace step in the constructor runs
   * as one unit across threads.
   */
  private static final Lock SHARED_HTTP_CLIENT_LOCK = new ReentrantLock();

  /**
   * Single-slot cache: only the most recently built client is kept, so alternating two
   * configurations A, B, A builds three clients.
   */
  private static HttpClient sharedHttpClient;

  /**
   * This and the following `shared*` fields form the key the cached client was built for; the API
   * host is part of the key even though the client builder never reads it.
   */
  private static String sharedApiHost;

  private static String sharedProxyHost;

  private static Integer sharedProxyPort;

  private static String sharedProxyUsername;

  private static String sharedProxyPassword;

  private static Boolean sharedTrustUseSystemCertificates;

  private static List<Certificate> sharedTrustCertificates;

  /**
   * Declared after `STRINGS` so the table is filled before this initializer reads it;
   * `getImplementationVersion` returns null when the package manifest carries no version.
   */
  private static final String USER_AGENT = String.format(STRINGS[9], LoginTCApplicationClient.class.getPackage().getImplementationVersion());

  /**
   * Applied per request through `HttpRequest.Builder.timeout`; an expired request surfaces as an
   * `IOException` and is wrapped like any other I/O failure.
   */
  private static final Duration timeoutDuration = Duration.ofSeconds(3);

  private final String apiHost;

  private final String applicationId;

  private final String apiKey;

  /**
   * Holds only the scheme and host; `uriForPath` rebuilds a full URI from these for every call.
   */
  private final URI baseUri;

  private final HttpClient httpClient;

  /**
   * Built per instance and configured leniently below, so responses with extra, missing or null
   * fields still deserialize.
   */
  private final ObjectMapper objectMapper;

  public LoginTCApplicationClient(String apiHost,
                                  String applicationId,
                                  String apiKey,
                                  HttpProxy httpProxy,
                                  HttpTrust httpTrust) {
    // The three identity values are required; null fails here with `NullPointerException`, before
    // any shared state is touched.
    this.apiHost = Objects.requireNonNull(apiHost);
    this.applicationId = Objects.requireNonNull(applicationId);
    this.apiKey = Objects.requireNonNull(apiKey);

    String proxyHost = null;
    Integer proxyPort = null;
    String proxyUsername = null;
    String proxyPassword = null;
    // A null proxy leaves all four values null, which both skips proxy setup and acts as its own
    // cache key.
    if (httpProxy != null) {
      proxyHost = httpProxy.getHost();
      proxyPort = httpProxy.getPort();
      proxyUsername = httpProxy.getUsername();
      // The password is turned into a plain string only so it can be compared with the cached key
      // and handed to the authenticator.
      proxyPassword = httpProxy.getPassword() == null ? null : httpProxy.getPassword().asString();
    }

    // Defaults match a null `httpTrust`: system certificates and no extra ones, which leads to the
    // builder's default TLS setup.
    boolean trustUseSystemCertificates = true;
    List<Certificate> trustCertificates = List.of();
    if (httpTrust != null) {
      trustUseSystemCertificates = httpTrust.isUseSystemCertificates();
      trustCertificates = httpTrust.getCertificates();
    }

    // Fails only if the host cannot form a valid URI; the checked exception is rethrown unchecked
    // because a constructor cannot recover.
    try {
      this.baseUri = new URI(STRINGS[25], this.apiHost, "", null);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }

    // Released in the finally block, so an exception from building the TLS context cannot leave
    // the lock held.
    SHARED_HTTP_CLIENT_LOCK.lock();
    try {
      // Any difference in host, proxy or trust settings forces a new client; `List.equals`
      // compares the certificates element by element.
      if (!Objects.equals(LoginTCApplicationClient.sharedApiHost, apiHost)
            || !Objects.equals(LoginTCApplicationClient.sharedProxyHost, proxyHost)
            || !Objects.equals(LoginTCApplicationClient.sharedProxyPort, proxyPort)
            || !Objects.equals(LoginTCApplicationClient.sharedProxyUsername, proxyUsername)
            || !Objects.equals(LoginTCApplicationClient.sharedProxyPassword, proxyPassword)
            || !Objects.equals(LoginTCApplicationClient.sharedTrustUseSystemCertificates, trustUseSystemCertificates)
            || !Objects.equals(LoginTCApplicationClient.sharedTrustCertificates, trustCertificates)) {
        final var httpClientBuilder = HttpClient.newBuilder();

        // The proxy is used only when both host and port are set; credentials alone have no
        // effect.
        if (proxyHost != null && proxyPort != null) {
          httpClientBuilder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
          if (proxyUsername != null && proxyPassword != null && proxyUsername != null) {
            httpClientBuilder.authenticator(new ProxyAuthenticator(proxyUsername, proxyPassword));
          }
        }

        if (httpTrust != null) {
          final var useSystemCertificates = httpTrust.isUseSystemCertificates();
          final var certificates = httpTrust.getCertificates();
          // A custom TLS context is needed only when system certificates are turned off or extra
          // certificates are supplied; otherwise the builder keeps its default.
          if (!useSystemCertificates || !certificates.isEmpty()) {
            try {
              final var trustManagerFactory = newTrustManagerFactory(useSystemCertificates, certificates);
              final var sslContext = SSLContext.getInstance(STRINGS[4]);
              // No key managers are passed, so the client presents no client certificate; null
              // randomness selects the default source.
              sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
              httpClientBuilder.sslContext(sslContext);
            } catch (GeneralSecurityException | IOException e) {
              throw new RuntimeException(e);
            }
          }
        }

        // The cache is updated only after a successful build, so a failing trust setup leaves the
        // previous client and key in place.
        this.httpClient = httpClientBuilder.build();
        LoginTCApplicationClient.sharedHttpClient = this.httpClient;
        LoginTCApplicationClient.sharedApiHost = apiHost;
        LoginTCApplicationClient.sharedProxyHost = proxyHost;
        LoginTCApplicationClient.sharedProxyPort = proxyPort;
        LoginTCApplicationClient.sharedProxyUsername = proxyUsername;
        LoginTCApplicationClient.sharedProxyPassword = proxyPassword;
        LoginTCApplicationClient.sharedTrustUseSystemCertificates = trustUseSystemCertificates;
        LoginTCApplicationClient.sharedTrustCertificates = trustCertificates;
      } else {
        // Reused clients are shared between instances; an instance keeps its reference even after
        // a later, different configuration replaces the cached one.
        this.httpClient = LoginTCApplicationClient.sharedHttpClient;
      }
    } finally {
      SHARED_HTTP_CLIENT_LOCK.unlock();
    }

    this.objectMapper = new ObjectMapper();
    this.objectMapper.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
    // These switches turn structural mismatches into defaults or ignored values instead of
    // deserialization errors.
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
   * Fetches the application's details; any status other than 200 becomes an exception, and a body
   * that fails to parse is wrapped the same way.
   */
  public ApplicationDetails getApplication() throws LoginTCApplicationClientException, InterruptedException {
    HttpRequest httpRequest = this.httpRequestBuilder()
      .GET()
      .uri(this.uriForPath(String.format(STRINGS[3], this.applicationId)))
      .build();

    try {
      // `InterruptedException` from `send` is not caught and propagates to the caller as declared.
      final var httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

      if (httpResponse.statusCode() == 200) {
        return this.objectMapper.readValue(httpResponse.body(), ApplicationDetails.class);
      }

      throw new LoginTCApplicationClientException(STRINGS[22] + httpResponse.statusCode());
    } catch (IOException e) {
      throw new LoginTCApplicationClientException(e);
    }
  }

  /**
   * Returns the raw response bytes; unlike `getApplicationTypeIcon`, a 404 here is an error.
   */
  public byte[] getApplicationDomainImage() throws LoginTCApplicationClientException, InterruptedException {
    HttpRequest httpRequest = this.httpRequestBuilder()
      .GET()
      .uri(this.uriForPath(String.format(STRINGS[26], this.applicationId)))
      .header(STRINGS[0], STRINGS[21])
      .build();

    try {
      final var httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());

      if (httpResponse.statusCode() == 200) {
        return httpResponse.body();
      }

      throw new LoginTCApplicationClientException(STRINGS[20] + httpResponse.statusCode());
    } catch (IOException e) {
      throw new LoginTCApplicationClientException(e);
    }
  }

  /**
   * A 404 means the icon is absent and yields an empty `Optional`; any other non-200 status
   * throws.
   */
  public Optional<byte[]> getApplicationTypeIcon() throws LoginTCApplicationClientException, InterruptedException {
    HttpRequest httpRequest = this.httpRequestBuilder()
      .GET()
      .uri(this.uriForPath(String.format(STRINGS[2], this.applicationId)))
      .header(STRINGS[0], STRINGS[5])
      .build();

    try {
      final var httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());

      if (httpResponse.statusCode() == 200) {
        return Optional.of(httpResponse.body());
      }
      if (httpResponse.statusCode() == 404) {
        return Optional.empty();
      }

      throw new LoginTCApplicationClientException(STRINGS[20] + httpResponse.statusCode());
    } catch (IOException e) {
      throw new LoginTCApplicationClientException(e);
    }
  }

  /**
   * Request building sits inside the try so a serialization failure from `writeValueAsBytes`, an
   * `IOException`, is wrapped too; only 201 counts as success.
   */
  public AuthenticationRecord createSession(AuthenticationRequest authenticationRequest) throws LoginTCApplicationClientException, InterruptedException {
    try {
      HttpRequest httpRequest = this.httpRequestBuilder()
        .POST(HttpRequest.BodyPublishers.ofByteArray(this.objectMapper.writeValueAsBytes(authenticationRequest)))
        .uri(this.uriForPath(String.format(STRINGS[10], this.applicationId)))
        .header(STRINGS[30], STRINGS[17])
        .header(STRINGS[0], STRINGS[17])
        .build();

      final var httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

      if (httpResponse.statusCode() != 201) {
        throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
      }

      return this.objectMapper.readValue(httpResponse.body(), AuthenticationRecord.class);
    } catch (IOException e) {
      throw new LoginTCApplicationClientException(e);
    }
  }

  /**
   * Same flow as `createSession`: a serialized body is posted, 201 is required, and the body is
   * read as an `AuthenticationRecord`.
   */
  public AuthenticationRecord createSessionPhoneCall(UserLocaleRequest localeRequest) throws LoginTCApplicationClientException, InterruptedException {
    try {
      HttpRequest httpRequest = this.httpRequestBuilder()
        .POST(HttpRequest.BodyPublishers.ofByteArray(this.objectMapper.writeValueAsBytes(localeRequest)))
        .uri(this.uriForPath(String.format(STRINGS[13], this.applicationId)))
        .header(STRINGS[30], STRINGS[17])
        .header(STRINGS[0], STRINGS[17])
        .build();

      final var httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

      if (httpResponse.statusCode() != 201) {
        throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
      }

      return this.objectMapper.readValue(httpResponse.body(), AuthenticationRecord.class);
    } catch (IOException e) {
      throw new LoginTCApplicationClientException(e);
    }
  }

  /**
   * The session ID is formatted into the path unchanged; the URI constructor quotes illegal
   * characters but keeps '/', so a slash in the ID adds path segments.
   */
  public AuthenticationRecord getSession(String sessionId) throws LoginTCApplicationClientException, InterruptedException {
    try {
      HttpRequest httpRequest = this.httpRequestBuilder()
        .GET()
        .uri(this.uriForPath(String.format(STRINGS[27], this.applicationId, sessionId)))
        .header(STRINGS[0], STRINGS[17])
        .build();

      final var httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

      if (httpResponse.statusCode() != 200) {
        throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
      }

      return this.objectMapper.readValue(httpResponse.body(), AuthenticationRecord.class);
    } catch (IOException e) {
      throw new LoginTCApplicationClientException(e);
    }
  }

  /**
   * Success is 200, and the response body is discarded once the status is checked.
   */
  public void createDeliverableOtpSms(PhoneSelectionRequest phone) throws LoginTCApplicationClientException, InterruptedException {
    try {
      HttpRequest httpRequest = this.httpRequestBuilder()
        .POST(HttpRequest.BodyPublishers.ofByteArray(this.objectMapper.writeValueAsBytes(phone)))
        .uri(this.uriForPath(String.format(STRINGS[1], this.applicationId, STRINGS[12])))
        .header(STRINGS[30], STRINGS[17])
        .header(STRINGS[0], STRINGS[17])
        .build();

      final var httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

      // Status 200 rather than 201 is required here, unlike the create calls that return a record.
      if (httpResponse.statusCode() != 200) {
        throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
      }
    } catch (IOException e) {
      throw new LoginTCApplicationClientException(e);
    }
  }

  /**
   * Uses a different header pair from the other POST calls; like the SMS call, it requires 200 and
   * ignores the body.
   */
  public void createDeliverableOtpEmail(OtpDeliveryRequest emailOtpDelivery) throws LoginTCApplicationClientException, InterruptedException {
    try {
      HttpRequest httpRequest = this.httpRequestBuilder()
        .POST(HttpRequest.BodyPublishers.ofByteArray(this.objectMapper.writeValueAsBytes(emailOtpDelivery)))
        .uri(this.uriForPath(String.format(STRINGS[6], this.applicationId, STRINGS[11])))
        .header(STRINGS[23], STRINGS[19])
        .header(STRINGS[15], STRINGS[17])
        .build();

      final var httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

      if (httpResponse.statusCode() != 200) {
        throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
      }
    } catch (IOException e) {
      throw new LoginTCApplicationClientException(e);
    }
  }

  /**
   * Requires 201 and maps the body to a `Challenge`.
   */
  public Challenge createGridChallenge(UserIpRequest userGrid) throws LoginTCApplicationClientException, InterruptedException {
    try {
      HttpRequest httpRequest = this.httpRequestBuilder()
        .POST(HttpRequest.BodyPublishers.ofByteArray(this.objectMapper.writeValueAsBytes(userGrid)))
        .uri(this.uriForPath(String.format(STRINGS[18], this.applicationId, STRINGS[12])))
        .header(STRINGS[30], STRINGS[17])
        .header(STRINGS[0], STRINGS[17])
        .build();

      final var httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

      if (httpResponse.statusCode() != 201) {
        throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
      }

      return this.objectMapper.readValue(httpResponse.body(), Challenge.class);
    } catch (IOException e) {
      throw new LoginTCApplicationClientException(e);
    }
  }

  /**
   * The username goes into the path unchanged, so the same quoting rules as `getSession` apply.
   */
  public NumberMatchingSettings getUserPolicySettings(String username) throws LoginTCApplicationClientException, InterruptedException {
    try {
      HttpRequest httpRequest = this.httpRequestBuilder()
        .GET()
        .uri(this.uriForPath(String.format(STRINGS[29], this.applicationId, username)))
        .header(STRINGS[0], STRINGS[17])
        .build();

      final var httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

      if (httpResponse.statusCode() != 200) {
        throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
      }

      return this.objectMapper.readValue(httpResponse.body(), NumberMatchingSettings.class);
    } catch (IOException e) {
      throw new LoginTCApplicationClientException(e);
    }
  }

  /**
   * Requires 201 and returns the `RequestHandle` parsed from the body.
   */
  public RequestHandle createTransaction(UsernameRequest transactionRequest) throws LoginTCApplicationClientException, InterruptedException {
    try {
      HttpRequest httpRequest = this.httpRequestBuilder()
        .POST(HttpRequest.BodyPublishers.ofByteArray(this.objectMapper.writeValueAsBytes(transactionRequest)))
        .uri(this.uriForPath(String.format(STRINGS[14], this.applicationId)))
        .header(STRINGS[30], STRINGS[17])
        .header(STRINGS[0], STRINGS[17])
        .build();

      final var httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

      if (httpResponse.statusCode() != 201) {
        throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
      }

      return this.objectMapper.readValue(httpResponse.body(), RequestHandle.class);
    } catch (IOException e) {
      throw new LoginTCApplicationClientException(e);
    }
  }

  /**
   * Despite the name, this sends a POST with a serialized body to a path built from the request ID
   * and requires 200.
   */
  public ApprovalStatus deleteTransaction(UsernameOnlyRequest usernameOnly, String requestId) throws LoginTCApplicationClientException, InterruptedException {
    try {
      HttpRequest httpRequest = this.httpRequestBuilder()
        .POST(HttpRequest.BodyPublishers.ofByteArray(this.objectMapper.writeValueAsBytes(usernameOnly)))
        .uri(this.uriForPath(String.format(STRINGS[8], this.applicationId, requestId)))
        .header(STRINGS[30], STRINGS[17])
        .header(STRINGS[0], STRINGS[17])
        .build();

      final var httpResponse = this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());

      if (httpResponse.statusCode() != 200) {
        throw new LoginTCApplicationClientException(generateUnexpectedStatusMessage(httpResponse));
      }

      return this.objectMapper.readValue(httpResponse.body(), ApprovalStatus.class);
    } catch (IOException e) {
      throw new LoginTCApplicationClientException(e);
    }
  }

  private HttpRequest.Builder httpRequestBuilder() {
    // Every request gets the user agent, a header built from the API key and the shared timeout;
    // callers add the method, URI and any call-specific headers.
    return HttpRequest.newBuilder()
      .header(STRINGS[24], LoginTCApplicationClient.USER_AGENT)
      .header(STRINGS[7], String.format(STRINGS[28], this.apiKey))
      .timeout(timeoutDuration);
  }

  /**
   * Combines the base scheme and host with an absolute path; a path not starting with '/' makes
   * the constructor throw, which is rethrown unchecked.
   */
  private URI uriForPath(String path) {
    try {
      return new URI(this.baseUri.getScheme(), this.baseUri.getHost(), path, null);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds the error text from the status code, adding the body only when it is present and
   * non-empty; for example, a 400 with a body gives prefix + "400" + separator + body.
   */
  private static String generateUnexpectedStatusMessage(HttpResponse<String> httpResponse) {
    String message = STRINGS[20] + httpResponse.statusCode();

    if (httpResponse.body() != null && !httpResponse.body().isEmpty()) {
      message += STRINGS[16] + httpResponse.body();
    }

    return message;
  }

  /**
   * Gathers one list of trusted certificates and loads it into a fresh trust manager factory of
   * the platform's default algorithm.
   */
  private static TrustManagerFactory newTrustManagerFactory(boolean useSystemCertificates,
                                                            List<Certificate> certificates) throws GeneralSecurityException,
                                                                                                   IOException {
    final var allCertificates = new ArrayList<Certificate>();
    // Initializing with a null `KeyStore` makes the factory use the JVM's default trust store; its
    // accepted issuers are copied so they can be merged with the extra certificates.
    if (useSystemCertificates) {
      var trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init((KeyStore) null);
      for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
        if (trustManager instanceof X509TrustManager) {
          X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
          allCertificates.addAll(Arrays.asList(x509TrustManager.getAcceptedIssuers()));
        }
      }
    }

    // Extra certificates are appended after the system ones; with system certificates off, they
    // are the only trusted roots.
    allCertificates.addAll(certificates);

    var trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The merged list is turned into a key store, and the factory is initialized from it so the
    // TLS context trusts exactly this set.
    trustManagerFactory.init(CertificateStores.createKeyStore(allCertificates));
    return trustManagerFactory;
  }

  /**
   * Runs once during static initialization and fills up to 31 slots in two passes, each over its
   * own data string and key.
   */
  private static String[] decodeStrings() {
    String[] strings = new String[31];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    // The first chunk length is fixed here; every later length is read from the character that
    // follows the previous chunk.
    int chunkLength = 6;
    int dataKey = 59;
    boolean lastData = false;
    int offset = -1;
    while (true) {
      offset++;
      char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
      int position = 0;
      do {
        int positionKey;
        // Cycles through seven fixed values by position, so position 8 uses 8 % 7 = 1, giving 45.
        switch (position % 7) {
          case 0:
            positionKey = 102;
            break;
          case 1:
            positionKey = 45;
            break;
          case 2:
            positionKey = 125;
            break;
          case 3:
            positionKey = 61;
            break;
          case 4:
            positionKey = 72;
            break;
          case 5:
            positionKey = 109;
            break;
          default:
            positionKey = 73;
            break;
        }
        // Each character is XORed with `dataKey ^ positionKey`; for position 8 in the first pass,
        // that mask is 59 ^ 45 = 22.
        chars[position] = (char) (chars[position] ^ (dataKey ^ positionKey));
        position++;
      } while (position < chars.length);
      // Interning makes equal decoded strings share one instance.
      strings[count++] = new String(chars).intern();

      // Each chunk is followed by the length of the next one
      offset += chunkLength;
      // The loop's `offset++` then skips this length character, so the next chunk starts right
      // after it.
      if (offset < dataLength) {
        chunkLength = data.charAt(offset);
        continue;
      }
      if (lastData) {
        return strings;
      }
      // The second pass restarts at offset -1 with its own data, a first chunk length of '&' (38)
      // and key 124; `lastData` ends the loop after it.
      data = "";
      dataLength = data.length();
      chunkLength = '&';
      dataKey = 124;
      lastData = true;
      offset = -1;
    }
  }
}
