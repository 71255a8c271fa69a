/*
 * Wraps one UnboundID LDAP connection configured from an AuthConfig and uses it to check binds,
 * search the directory and authenticate users. connect() must run first; every public operation
 * except close() throws IllegalStateException while the connection field is still null. It opens
 * the connection plain, over TLS from the start, or upgraded with StartTLS, depending on the TLS
 * settings type. User authentication is a two-step flow: bind with the configured simple-bind
 * credentials to find exactly one entry by username, then bind again as that entry's DN with the
 * supplied password. Because binds change the identity of the shared connection, each search-based
 * step rebinds before it searches.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.AuthConfig;
import com.zenmetor.ubiquitous.config.CustomTrustTlsSettings;
import com.zenmetor.ubiquitous.config.Credentials;
import com.zenmetor.ubiquitous.config.SimpleBindCredentials;
import com.zenmetor.ubiquitous.config.SearchParams;
import com.zenmetor.ubiquitous.config.ServerSettings;
import com.zenmetor.ubiquitous.config.TlsSettings;
import com.zenmetor.ubiquitous.config.TrustStoreTlsSettings;
import com.zenmetor.ubiquitous.keyloader.CertificateStores;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SingleServerSet;
import com.unboundid.ldap.sdk.StartTLSPostConnectProcessor;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.util.ssl.SSLUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

public class LdapConnector
    implements AutoCloseable {

  /**
   * Defaults to the no-op logger in the one-argument constructor, so logging calls need no null
   * checks.
   */
  private final Logger logger;
  private final AuthConfig settings;
  /**
   * Null until connect() succeeds; all operations share it, and each bind changes the identity
   * later requests run under.
   */
  private LDAPConnection connection;

  public LdapConnector(final AuthConfig settings) {
    this.settings = settings;
    this.logger   = NOPLogger.NOP_LOGGER;
  }

  public LdapConnector(final AuthConfig settings, final Logger logger) {
    this.settings = settings;
    this.logger   = logger;
  }

  /**
   * Binds with the configured simple-bind DN and password and reports whether the result code is
   * SUCCESS; LDAP errors are wrapped in LdapException.
   */
  public boolean checkBind()
      throws LdapException {
    if (this.connection == null) {
      throw new IllegalStateException();
    }
    try {
      final Credentials credentials = this.settings.getSearchParams().getCredentials();
      if (credentials instanceof SimpleBindCredentials) {
        final SimpleBindCredentials credentials2 = (SimpleBindCredentials) credentials;
        return this.connection.bind(credentials2.getDistinguishedName(), credentials2.getPassword().getValue())
            .getResultCode().equals(ResultCode.SUCCESS);
      }
      // Any other credentials type causes no bind attempt here and is reported as success.
      return true;
    } catch (final LDAPException e) {
      throw new LdapException(e);
    }
  }

  public boolean hasMatchingEntries()
      throws LdapException {
    if (this.connection == null) {
      throw new IllegalStateException();
    }
    try {
      final SearchParams searchSettings = this.settings.getSearchParams();
      // Builds a presence filter on the username attribute, so any entry that has that attribute
      // matches before the configured filter narrows it.
      final Filter filter =
          Filter.createPresenceFilter(searchSettings.getUsernameAttribute().trim().strip());
      final Filter qualifiedFilter;
      // getFilter() must be non-null; a blank filter leaves the presence filter on its own, and
      // otherwise both are combined with AND.
      if (!searchSettings.getFilter().isBlank()) {
        qualifiedFilter = Filter.and(filter, Filter.create(trimValue(searchSettings.getFilter())));
      } else {
        qualifiedFilter = filter;
      }
      final SearchRequest searchRequest =
          new SearchRequest(searchSettings.getBaseDn(), SearchScope.SUB, qualifiedFilter,
              new String[] { searchSettings.getUsernameAttribute() });
      // A simple paged results control with page size 1 asks the server for at most one entry per
      // page, which is enough to answer whether any entry exists.
      searchRequest.setControls(new Control[] { new SimplePagedResultsControl(1) });
      // No bind happens here, so the search runs as whatever identity the connection last bound
      // with.
      return this.connection.search(searchRequest).getEntryCount() > 0;
    } catch (final LDAPException e) {
      throw new LdapException(e);
    }
  }

  public boolean authenticateUser(final String username, final String password)
      throws LdapException {
    try {
      if (this.connection == null) {
        throw new IllegalStateException();
      }
      // Null and empty passwords are refused before any bind, because under the LDAP standard a
      // simple bind with an empty password is an unauthenticated bind that servers may accept.
      if (password == null) {
        this.logger.debug(messages[17]);
        return false;
      }
      if (password.isEmpty()) {
        this.logger.debug(messages[17]);
        return false;
      }
      final SearchParams searchSettings = this.settings.getSearchParams();
      // findSingleEntry first rebinds with the configured credentials, then throws LdapException
      // unless exactly one entry matches the username.
      final String userDn =
          findSingleEntry(username, new String[] { searchSettings.getUsernameAttribute() }).getDN();
      this.logger.debug(messages[8], userDn);
      // On success the connection stays bound as the user, so the next search-based call must
      // rebind first, which findSingleEntry and search do.
      return this.connection.bind(userDn, password).getResultCode().equals(ResultCode.SUCCESS);
    } catch (final LDAPException e) {
      throw new LdapException(e);
    }
  }

  public List<String> lookupAttributeValues(final String username)
      throws LdapException {
    if (this.connection == null) {
      throw new IllegalStateException();
    }
    // Requests one attribute by name and reads another from the single matching entry;
    // findSingleEntry already throws LdapException, which is why this method has no try block.
    final String[] attributeValues =
        findSingleEntry(username, new String[] { messages[0] }).getAttributeValues(messages[1]);
    // getAttributeValues returns null when the entry lacks the attribute, which becomes an empty
    // immutable list; otherwise the list is fixed-size and backed by the array.
    if (attributeValues == null) {
      return List.of();
    }
    return Arrays.asList(attributeValues);
  }


  public SearchResult search(final SearchRequest searchRequest)
      throws LdapException {
    if (this.connection == null) {
      throw new IllegalStateException(messages[13]);
    }

    try {
      // Rebinds with the configured credentials before searching, so the request never runs under
      // an identity left behind by authenticateUser.
      if (!checkBind()) {
        throw new LdapException(messages[12]);
      }
      this.logger.info(messages[22], searchRequest.getBaseDN(), searchRequest.getScope(),
          searchRequest.getFilter(), Arrays.toString(searchRequest.getAttributes()),
          searchRequest.getSizeLimit(), searchRequest.getTimeLimitSeconds());
      if (this.connection != null) {
        this.logger.info(messages[25], this.connection.getConnectedAddress(),
            this.connection.getConnectedPort(), this.connection.isConnected());
      }
      final SearchResult searchResult = this.connection.search(searchRequest);
      this.logger.info(messages[7], searchResult.getEntryCount(), searchResult.getReferenceCount(),
          searchResult.getResultCode());
      // Logs the DN of the first entry and, when there are several, the total count; an empty
      // result is logged as a warning but still returned.
      if (searchResult.getEntryCount() > 0) {
        this.logger.info(messages[21], searchResult.getSearchEntries().get(0).getDN());

        if (searchResult.getEntryCount() > 1) {
          this.logger.info(messages[11], searchResult.getEntryCount());
        }
      } else {
        this.logger.warn(messages[4], searchRequest.getBaseDN(), searchRequest.getFilter());
      }

      return searchResult;
    } catch (final LDAPException e) {

      // For a size-limit error, the entries gathered before the limit are returned when the
      // exception carries a search result; every other failure is wrapped in LdapException.
      if (e.getResultCode().equals(ResultCode.SIZE_LIMIT_EXCEEDED)) {
        this.logger.warn(messages[23], e.getMessage());
        // We can still proceed with the results we got
        if (e instanceof LDAPSearchException) {
          final SearchResult partialResult = ((LDAPSearchException) e).getSearchResult();
          if (partialResult != null) {
            this.logger.debug(messages[9], partialResult.getEntryCount(),
                partialResult.getReferenceCount());
            return partialResult;
          }
        }
      }

      throw new LdapException(e);
    }

  }

  /**
   * Opens a connection to the LDAP server.
   *
   * @throws LdapException If unable to connect to LDAP server
   * @return The LDAP connector wrapper.
   */
  public LdapConnector connect()
      throws LdapException {
    // Picks the transport from the TLS settings type, builds a single-server set and opens the
    // connection, storing it in the shared field and returning this for chaining.
    final ServerSettings serverSettings = this.settings.getServerSettings();
    final TlsSettings tlsSettings = serverSettings.getTlsSettings();
    try {
      final SSLSocketFactory sslSocketFactory;
      final StartTLSPostConnectProcessor startTLSPostConnectProcessor;
      String security = messages[19];

      // Trust-store settings give an SSL socket factory, so TLS starts when the socket opens and
      // no StartTLS step is set.
      if (tlsSettings instanceof TrustStoreTlsSettings) {
        final TrustStoreTlsSettings trustStoreTlsSettings =
            (TrustStoreTlsSettings) tlsSettings;
        security = messages[10];
        final TrustManagerFactory trustManagerFactory =
            createTrustManagerFactory(trustStoreTlsSettings.useSystemTrustStore(),
                trustStoreTlsSettings.getCertificates());
        sslSocketFactory =
            new SSLUtil(trustManagerFactory.getTrustManagers()).createSSLSocketFactory();
        startTLSPostConnectProcessor = null;
      } else if (tlsSettings instanceof CustomTrustTlsSettings) {
        // Custom-trust settings build an SSLContext for a StartTLS post-connect processor instead:
        // the connection opens plain and is then upgraded with that context.
        final CustomTrustTlsSettings customTrustTlsSettings =
            (CustomTrustTlsSettings) tlsSettings;
        final TrustManagerFactory trustManagerFactory =
            createTrustManagerFactory(customTrustTlsSettings.useSystemTrustStore(),
                customTrustTlsSettings.getCertificates());
        final SSLContext sslContext =
            new SSLUtil(trustManagerFactory.getTrustManagers()).createSSLContext();
        sslSocketFactory = null;
        startTLSPostConnectProcessor = new StartTLSPostConnectProcessor(sslContext);
      } else {
        // Any other settings type, including null, leaves both null, so the connection stays
        // unencrypted.
        sslSocketFactory = null;
        startTLSPostConnectProcessor = null;
      }

      // The two null arguments are the connection options and bind request, so getConnection
      // returns an unauthenticated connection and binds happen later per operation.
      final ServerSet serverSet = new SingleServerSet(serverSettings.getHost(), serverSettings.getPort(),
          sslSocketFactory, null, null, startTLSPostConnectProcessor);
      this.logger.debug(messages[24], security, serverSettings.getHost(), serverSettings.getPort());
      this.connection = serverSet.getConnection();
      return this;

    } catch (final NoSuchAlgorithmException e) {
      // NoSuchAlgorithmException is a subclass of GeneralSecurityException, so this catch must
      // come first; it becomes an unchecked RuntimeException rather than an LdapException.
      throw new RuntimeException(e);
    } catch (GeneralSecurityException | IOException | LDAPException e) {
      throw new LdapException(e);
    }

  }


  /**
   * Rebinds, searches the subtree under the base DN for the username, and returns the one match,
   * or throws LdapException for zero or two or more matches.
   */
  private SearchResultEntry findSingleEntry(final String username,
      final String... attributes)
      throws LdapException {

    try {
      final SearchParams searchSettings = this.settings.getSearchParams();
      final Credentials credentials = searchSettings.getCredentials();
      // Other credential types skip the bind, so the search runs under the connection's current
      // identity.
      if (credentials instanceof SimpleBindCredentials) {
        final SimpleBindCredentials credentials2 = (SimpleBindCredentials) credentials;
        logger.debug(messages[6], credentials2.getDistinguishedName());
        final BindResult bindResult =
            this.connection.bind(credentials2.getDistinguishedName(), credentials2.getPassword().getValue());
        if (!bindResult.getResultCode().equals(ResultCode.SUCCESS)) {
          throw new LdapException(
              String.format(messages[15], credentials2.getDistinguishedName()));
        }
      }

      // The username goes in as an equality assertion value rather than parsed filter text, so the
      // library escapes it when encoding the filter.
      final Filter initialFilter =
          Filter.createEqualityFilter(searchSettings.getUsernameAttribute().trim().strip(), username);

      final Filter qualifiedFilter;
      if (!searchSettings.getFilter().isBlank()) {
        final String trimmedFilter = trimValue(searchSettings.getFilter());
        logger.debug(messages[2], trimmedFilter);
        qualifiedFilter = Filter.and(initialFilter, Filter.create(trimmedFilter));
      } else {
        qualifiedFilter = initialFilter;
      }

      final SearchRequest searchRequest =
          new SearchRequest(searchSettings.getBaseDn(), SearchScope.SUB, qualifiedFilter, attributes);
      this.logger.debug(messages[5], searchSettings.getBaseDn(), qualifiedFilter);
      final SearchResult searchResult = this.connection.search(searchRequest);
      this.logger.debug(messages[18],
          searchResult.getSearchEntries().stream().map(Entry::toString)
              .collect(Collectors.joining(messages[20])));
      // Example: one entry gives that entry; two entries from a loose configured filter fail, so a
      // login never resolves to an ambiguous DN.
      if (searchResult.getEntryCount() == 0) {
        throw new LdapException(String.format(messages[3], qualifiedFilter));
      } else if (searchResult.getEntryCount() >= 2) {
        throw new LdapException(String.format(messages[16], qualifiedFilter));
      } else {
        final SearchResultEntry result = searchResult.getSearchEntries().get(0);
        this.logger.debug(messages[14], result.getDN());
        return result;
      }

    } catch (final LDAPException e) {
      throw new LdapException(e);
    }
  }


  @Override
  public void close() {
    // Does nothing before connect(); the field is not reset, so a later call closes the same
    // connection again.
    if (this.connection == null) {
      return;
    }
    this.connection.close();
  }

  /** Trims the value and encloses it unless it already starts or ends with the enclosing text. */
  private static String trimValue(final String input)
      throws LDAPException {
    // trim() drops leading and trailing characters up to U+0020, and strip() also drops Unicode
    // whitespace.
    String value = input.trim().strip();
    if (!value.startsWith("") && !value.endsWith("")) {
      value = "" + value + "";
    }
    return value;
  }

  /**
   * Builds a trust manager factory over the supplied certificates, with the JVM's default trusted
   * issuers added first when useSystemTrustStore is true; certificates must be non-null, or addAll
   * throws NullPointerException.
   */
  private static TrustManagerFactory createTrustManagerFactory(
      final boolean useSystemTrustStore, final List<Certificate> certificates)
      throws GeneralSecurityException, IOException {
    final List<Certificate> trustedCertificates = new ArrayList<>();
    if (useSystemTrustStore) {
      // Obtain trust managers from the default trust manager factory
      // which uses the system trust store
      final TrustManagerFactory defaultTrustManagerFactory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // Initializing with a null KeyStore makes the default factory load the JVM's default trust
      // store.
      defaultTrustManagerFactory.init((KeyStore) null);

      // Iterate over the trust managers to find X509TrustManager
      for (final TrustManager tm : defaultTrustManagerFactory.getTrustManagers()) {
        if (tm instanceof X509TrustManager) {
          final X509TrustManager x509TrustManager = (X509TrustManager) tm;
          trustedCertificates.addAll(Arrays.asList(x509TrustManager.getAcceptedIssuers()));
        }
      }
    }

    // Duplicates between the system issuers and the configured certificates are not removed before
    // the store is built.
    trustedCertificates.addAll(certificates);

    // Create a KeyStore holding the trusted certificates
    final KeyStore keyStore = CertificateStores.createKeyStore(trustedCertificates);

    // Create a TrustManager Factory for the trust managers that use the provided
    // trusted certificates
    final TrustManagerFactory customTrustManagerFactory =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The returned factory trusts only what is in the combined key store, not the default trust
    // store directly.
    customTrustManagerFactory.init(keyStore);
    return customTrustManagerFactory;
  }

  /**
   * Filled once in the static initializer; the methods above read log and exception text by index.
   */
  private static final String[] messages;
  static {
    // Holds 26 entries; the second block is written right after the entries from the first.
    final String[] decoded = new String[26];
    // The returned count is the next free slot, which is where the second block starts.
    final int count = decodeBlock("", '\b', 42, decoded, 0);
    decodeBlock("", '\u001a', 85, decoded, count);
    messages = decoded;
  }

  /** Decodes the length-prefixed chunks of one encoded block into the target array. */
  private static int decodeBlock(final String data, final int firstLength, final int key,
      final String[] target, final int start) {
    // Each chunk is preceded by one character holding its length, except the first, whose length
    // is passed in as firstLength.
    int count = start;
    int chunkLength = firstLength;
    // Starting at -1 lets the increment at the top of the loop also step over each length
    // character, so the first chunk starts at offset 0.
    int offset = -1;
    while (true) {
      offset++;
      target[count++] = decodeChunk(data.substring(offset, offset + chunkLength), key);
      offset += chunkLength;
      if (offset >= data.length()) {
        return count;
      }
      // The character right after a chunk is read as the length of the next one; the loop ends
      // when the offset reaches the end of the data.
      chunkLength = data.charAt(offset);
    }
  }

  private static String decodeChunk(final String chunk, final int key) {
    final char[] chars = chunk.toCharArray();
    int index = 0;
    do {
      // Each character is XORed with the block key combined with a mask that repeats every seven
      // positions, so applying the same step again restores the input.
      chars[index] = (char) (chars[index] ^ (key ^ mask(index % 7)));
      index++;
    } while (index < chars.length);
    // Interning makes each decoded message share the canonical string instance.
    return new String(chars).intern();
  }

  /**
   * Positions 0 to 5 each have their own value, and every other position, which callers only ever
   * pass as 6, falls through to the default.
   */
  private static int mask(final int position) {
    switch (position) {
      case 0:
        return 41;
      case 1:
        return 69;
      case 2:
        return 80;
      case 3:
        return 123;
      case 4:
        return 76;
      case 5:
        return 107;
      default:
        return 18;
    }
  }

}
