package com.zenmetor.a;

import com.zenmetor.ubiquitous.appliance.ByteConsumer;
import com.zenmetor.ubiquitous.certificate.UuidGenerator;
import com.zenmetor.ubiquitous.keyloader.CertificateStores;
import com.zenmetor.ubiquitous.config.ProxyOptions;
import com.zenmetor.ubiquitous.config.TrustOptions;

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
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class LoginTCClient {
    public static final String LOGINTC_WEBSITE_HOST;
    private static final String USER_AGENT;
    private static final Duration timeoutDuration;

    private final HttpClient httpClient;
    private final String apiHost;
    private final URI baseUri;
    private static final String[] strings;

    public LoginTCClient(String apiHost, ProxyOptions proxyOptions, TrustOptions trustOptions) {
        this.apiHost = Objects.requireNonNull(apiHost);
       
        try {
            this.baseUri = new URI(strings[0], this.apiHost, "", null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
       
        var httpClientBuilder = HttpClient.newBuilder();
        if (proxyOptions != null) {
            var proxyHost = proxyOptions.getProxyHost();
            var proxyPort = proxyOptions.getProxyPort();
            var proxyUsername = proxyOptions.getProxyUsername();
            var proxyPassword = proxyOptions.getProxySecret() == null ? null : proxyOptions.getProxySecret().getValue();
            
            if (proxyHost != null) {
                httpClientBuilder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
                if (proxyUsername != null && proxyPassword != null) {
                    httpClientBuilder.authenticator(new ClientProxyAuthenticator(this, proxyUsername, proxyPassword));
                }
            }
        }
                      
        if (trustOptions != null) {
            boolean useSystemTrust = trustOptions.isUseSystemTrust();
            var certificates = trustOptions.getCertificates();
            // The default SSL context is kept when only the system trust is wanted
            if (!useSystemTrust || !certificates.isEmpty()) {
                try {
                    var trustManagerFactory = newTrustManagerFactory(useSystemTrust, certificates);
                    var sslContext = SSLContext.getInstance(strings[6]);
                    sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                    httpClientBuilder.sslContext(sslContext);                
                } catch (GeneralSecurityException | IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        
        this.httpClient = httpClientBuilder.build();
    }

    public String getLatestVersion() throws LoginTCClientException, IOException, InterruptedException {
        var request = httpRequestBuilder().GET()
                .uri(uriForPath(strings[2]))
                .build();
        var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() != HttpURLConnection.HTTP_OK) {
            throw new LoginTCClientException(String.format(strings[1], response.statusCode()));
        }
        return response.body().strip();
    }

    public void postSupportRequest(Map<String, String> request, ByteConsumer os) throws LoginTCClientException, IOException, InterruptedException {
    	var boundary = new UuidGenerator(os).generate();
    	var multipartFormData = makeMultipartFormData(request, boundary);
		var supportRequest = httpRequestBuilder().POST(HttpRequest.BodyPublishers.ofString(multipartFormData))
				.header(strings[4], String.format(strings[5], boundary))
				.uri(uriForPath(strings[13]))
				.build();

		var response = httpClient.send(supportRequest, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != HttpURLConnection.HTTP_OK) {
			throw new LoginTCClientException(String.format(strings[12], response.statusCode()));
		}
	}
    
    private HttpRequest.Builder httpRequestBuilder() {
        return HttpRequest.newBuilder()
                .header(strings[10], USER_AGENT)
                .timeout(timeoutDuration);
    }

    private URI uriForPath(String path) {
        try {
            return new URI(baseUri.getScheme(), baseUri.getHost(), path, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
  
    private String makeMultipartFormData(Map<String, String> request, String boundary) {
    	var stringBuilder = new StringBuilder();
        request.forEach((key, value) -> {
            stringBuilder.append(strings[7]).append(boundary).append("\n");
            stringBuilder.append(String.format(strings[9], key)).append("\n"); 
            stringBuilder.append(strings[11]).append("\n");
            stringBuilder.append("\n");
            stringBuilder.append(value).append("\n");
        });
        stringBuilder.append(strings[14]).append(boundary).append(strings[14]);

        return stringBuilder.toString();
    }
    
    private static TrustManagerFactory newTrustManagerFactory(boolean useSystemTrust, List<Certificate> certificates)
            throws GeneralSecurityException, IOException {
        var keyStore = new ArrayList<Certificate>();
        if (useSystemTrust) {
            var systemTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            systemTrustManagerFactory.init((KeyStore) null);
            for (TrustManager trustManager : systemTrustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    var x509TrustManager = (X509TrustManager) trustManager;
                    keyStore.addAll(Arrays.asList(x509TrustManager.getAcceptedIssuers()));
                }
            }
        }

        keyStore.addAll(certificates);
        var trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(CertificateStores.createKeyStore(keyStore));
        return trustManagerFactory;
    }
    
	static {
		// Decodes the string table: two blobs of length-prefixed chunks, each blob XORed with its own key
		String[] arrstring = new String[15];
		String[] blobs = {"", ""};
		char[] firstChunkLengths = {'\u0005', '\u001b'};
		int[] keys = {63, 60};
		int[] mask = {96, 96, 86, 56, 45, 26, 113};
		int j = 0;
		for (int blobIndex = 0; blobIndex < blobs.length; blobIndex++) {
			String blob = blobs[blobIndex];
			int length = blob.length();
			char chunkLength = firstChunkLengths[blobIndex];
			int position = -1;
			while (true) {
				position++;
				char[] chars = blob.substring(position, position + chunkLength).toCharArray();
				int i = 0;
				do {
					chars[i] = (char) (chars[i] ^ (keys[blobIndex] ^ mask[i % 7]));
					i++;
				} while (i < chars.length);
				arrstring[j++] = new String(chars).intern();
				if ((position += chunkLength) >= length) {
					break;
				}
				chunkLength = blob.charAt(position);
			}
		}
		strings = arrstring;
		LOGINTC_WEBSITE_HOST = strings[3];
		USER_AGENT = String.format(strings[8], LoginTCClient.class.getPackage().getImplementationVersion());
		timeoutDuration = Duration.ofSeconds(3);	
	}
}
