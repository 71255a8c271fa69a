/*
 * Builds an HTTP client for one API host, optionally routed through a proxy with credentials and
 * trusting a custom certificate set, then uses it to fetch a version string and post multipart
 * support requests. Every request starts from httpRequestBuilder, which sets the shared header and
 * timeout, and targets a URI from uriForPath, which keeps the host and swaps the path. Header
 * names, paths and format patterns come from a string table decoded once in the static
 * initializer. Class loading runs that initializer before any constructor or method can read the
 * table.
 */
package com.zenmetor.client;

import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.keys.CertificateStores;
import com.zenmetor.ubiquitous.ldap.ByteSink;
import com.zenmetor.ubiquitous.crypto.UuidGenerator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class LoginTCClient2 {

	/**
	 * Per-request timeout applied in httpRequestBuilder; a response slower than three seconds
	 * makes send throw an HttpTimeoutException.
	 */
	private static final Duration timeoutDuration = Duration.ofSeconds(3);

	private final String apiHost;
	/**
	 * Only its scheme and host are reused, because uriForPath rebuilds each request URI around a
	 * new path.
	 */
	private final URI baseUri;
	private final HttpClient httpClient;

	public LoginTCClient2(String apiHost, HttpProxy httpProxy, HttpTrust httpTrust) {
		this.apiHost = Objects.requireNonNull(apiHost);

		try {
			// Built with an empty path and no fragment; a host that is not a valid URI authority
			// surfaces as an unchecked exception.
			this.baseUri = new URI(decodedStrings[6], this.apiHost, "", null);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}

		final var httpClientBuilder = HttpClient.newBuilder();

		if (httpProxy != null) {
			final String host = httpProxy.getHost();
			final int port = httpProxy.getPort();
			final String username = httpProxy.getUsername();
			final String password =
					httpProxy.getPassword() == null ? null : httpProxy.getPassword().asString();

			// The proxy is set only when a host is given, and credentials are attached only if
			// both username and password are non-null; otherwise the proxy is used without
			// authentication.
			if (host != null) {
				httpClientBuilder.proxy(ProxySelector.of(new InetSocketAddress(host, port)));

				if (username != null && password != null) {
					httpClientBuilder.authenticator(new ProxyAuthenticator(username, password));
				}
			}
		}

		if (httpTrust != null) {
			final boolean useSystemCertificates = httpTrust.isUseSystemCertificates();
			final List<Certificate> certificates = httpTrust.getCertificates();

			// A custom SSL context is built only when system certificates are off or extra
			// certificates are supplied. With system trust and an empty list the JDK default
			// context stays in place; with system trust off and an empty list the store holds no
			// certificates at all.
			if (!useSystemCertificates || !certificates.isEmpty()) {
				try {
					final TrustManagerFactory trustManagerFactory =
							newTrustManagerFactory(useSystemCertificates, certificates);
					final SSLContext sslContext = SSLContext.getInstance(decodedStrings[10]);
					// Only the trust managers are replaced; null key managers and a null random
					// leave those to the provider defaults.
					sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
					httpClientBuilder.sslContext(sslContext);
				} catch (GeneralSecurityException | IOException e) {
					throw new RuntimeException(e);
				}
			}
		}

		this.httpClient = httpClientBuilder.build();
	}

	/**
	 * Sends a GET to a fixed path and returns the body with surrounding whitespace stripped; any
	 * status other than 200 becomes a LoginTCClientException carrying the code.
	 */
	public String getLatestVersion() throws LoginTCClientException, IOException, InterruptedException {
		final var request = httpRequestBuilder().GET()
				.uri(uriForPath(decodedStrings[7]))
				.build();

		final var response = httpClient.send(request, BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			throw new LoginTCClientException(String.format(
					decodedStrings[3], response.statusCode()));
		}
		return response.body().strip();
	}

	/**
	 * The boundary generated here goes both into the content header and into every part separator,
	 * so the two always match. A status other than 200 raises LoginTCClientException; success
	 * returns nothing.
	 */
	public void postSupportRequest(Map<String, String> formData, ByteSink entropySource)
			throws LoginTCClientException, IOException, InterruptedException {

		final String boundary = new UuidGenerator(entropySource).generate();

		final String body = makeMultipartFormData(formData, boundary);

		final HttpRequest request = httpRequestBuilder()
				.POST(BodyPublishers.ofString(body))
				.header(decodedStrings[0], String.format(
						decodedStrings[2], boundary))
				.uri(uriForPath(decodedStrings[14]))
				.build();

		final HttpResponse<String> response =
				httpClient.send(request, BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			throw new LoginTCClientException(String.format(
					decodedStrings[13], response.statusCode()));
		}
	}

	/**
	 * Shared starting point for every request: one fixed header whose value is USER_AGENT, plus
	 * the three-second timeout.
	 */
	private HttpRequest.Builder httpRequestBuilder() {
		return HttpRequest.newBuilder()
				.header(decodedStrings[5], USER_AGENT)
				.timeout(timeoutDuration);
	}

	/**
	 * The path must begin with a slash, since a URI with a host needs an absolute path; otherwise
	 * the constructor fails and the error is rethrown unchecked.
	 */
	private URI uriForPath(String path) {
		try {
			return new URI(baseUri.getScheme(), baseUri.getHost(), path, null);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates an HTTP Multipart Form Data body
	 *
	 * @param formData Map of form data to include in the body.
	 * @param boundary Boundary to split up the different form items, used in the HTTP headers also.
	 * @return Complete HTTP multipart request body
	 */
	private String makeMultipartFormData(Map<String, String> formData, String boundary) {
		// Each map entry becomes one part: a boundary line, a line formatted with the name, a
		// fixed header line, a blank line, then the value, all ending in a newline. Parts follow
		// the map's iteration order, and an empty map yields only the closing line.
		final StringBuilder sb = new StringBuilder();
		formData.forEach((name, value) -> {
			sb.append(decodedStrings[12]).append(boundary).append("\n");
			sb.append(String.format(
					decodedStrings[11], name)).append("\n");
			sb.append(decodedStrings[4]).append("\n");
			sb.append("\n");
			sb.append(value).append("\n");
		});
		sb.append(decodedStrings[8])
				.append(boundary).append(decodedStrings[8]);
		return sb.toString();
	}

	/**
	 * Merges the JDK default trusted issuers, when requested, with the supplied certificates into
	 * one store. For example, system trust on plus two extra certificates gives every system
	 * issuer followed by those two; system trust off gives just the two.
	 */
	private static TrustManagerFactory newTrustManagerFactory(boolean useSystemCertificates,
			List<Certificate> certificates) throws GeneralSecurityException, IOException {

		final List<X509Certificate> combinedCertificates = new ArrayList<>();

		if (useSystemCertificates) {
			final var systemTrustManagerFactory = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the JDK default trust material.
			systemTrustManagerFactory.init((KeyStore)null);

			for (final TrustManager trustManager : systemTrustManagerFactory.getTrustManagers()) {
				// Only X509 trust managers expose accepted issuers; any other kind is skipped.
				if (trustManager instanceof X509TrustManager x509TrustManager) {
					combinedCertificates.addAll(Arrays.asList(x509TrustManager.getAcceptedIssuers()));
				}
			}
		}

		// The raw List cast lets the Certificate list join the X509Certificate list without a
		// check on each element.
		combinedCertificates.addAll((List)certificates);

		final var trustManagerFactory = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(CertificateStores.create(combinedCertificates));

		return trustManagerFactory;
	}

	public static final String LOGINTC_WEBSITE_HOST;

	/**
	 * Formatted with the package implementation version, which is null when the package records no
	 * version.
	 */
	private static final String USER_AGENT;

	private static final String[] decodedStrings;

	static {
		// The string table is stored encoded in two blocks of length-prefixed chunks
		final String[] strings = new String[15];
		int count = 0;
		// The count returned by the first block is the start index for the second, so both blocks
		// fill one contiguous table in order.
		count = decodeChunks("", 12, 42, strings, count);
		decodeChunks("", 30, 127, strings, count);
		decodedStrings = strings;

		LOGINTC_WEBSITE_HOST = decodedStrings[1];
		USER_AGENT = String.format(decodedStrings[9], LoginTCClient2.class.getPackage().getImplementationVersion());
	}

	/**
	 * Decodes every chunk of an encoded block into the target array. The first chunk has the
	 * given length, each following chunk is preceded by a character holding its length.
	 *
	 * @return the next free index in the target array
	 */
	private static int decodeChunks(String encoded, int firstLength, int key, String[] target, int count) {
		// Starting at -1 makes the increment at the top of each pass land on 0 for the first chunk
		// and then just past each length character. With firstLength 12, the first chunk is chars
		// 0 to 11, char 12 gives the next length L, and the next chunk is chars 13 to 12+L. The
		// target must have room for every chunk.
		int index = -1;
		int length = firstLength;
		while (true) {
			index++;
			target[count++] = decodeChunk(encoded.substring(index, index + length), key);
			index += length;
			if (index >= encoded.length()) {
				return count;
			}
			length = encoded.charAt(index);
		}
	}

	/**
	 * XORs each char with key ^ mask, where the mask cycles through seven fixed values by
	 * position; position 9, for example, takes the case-2 mask because 9 % 7 is 2. The do-while
	 * touches position 0 before testing the length, so the chunk must not be empty. The result is
	 * interned.
	 */
	private static String decodeChunk(String chunk, int key) {
		final char[] chars = chunk.toCharArray();
		int i = 0;
		do {
			final int mask;
			switch (i % 7) {
				case 0:
					mask = 90;
					break;
				case 1:
					mask = 80;
					break;
				case 2:
					mask = 48;
					break;
				case 3:
					mask = 124;
					break;
				case 4:
					mask = 101;
					break;
				case 5:
					mask = 9;
					break;
				default:
					mask = 88;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
