/*
 * Opens and uses one LDAP connection to check a directory's service bind, test whether any user
 * entries exist and authenticate users by password. connect() must run first: it builds the
 * UnboundID server set with either an LDAPS socket factory or a StartTLS post-connect processor,
 * trusting system and/or configured certificates, and stores the only connection. User lookups
 * bind with the configured service credentials, search the base DN for exactly one entry whose
 * username attribute matches, then bind again as that entry's DN with the given password. Every
 * bind changes the identity of the shared connection, which close() releases.
 */
package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.BindMethod;
import com.zenmetor.ubiquitous.config.EncryptionSettings;
import com.zenmetor.ubiquitous.config.HostConfiguration;
import com.zenmetor.ubiquitous.config.LdapDirectory;
import com.zenmetor.ubiquitous.config.LdapsSettings;
import com.zenmetor.ubiquitous.config.SearchConfiguration;
import com.zenmetor.ubiquitous.config.SimpleCredentials;
import com.zenmetor.ubiquitous.config.StartTlsSettings;
import com.zenmetor.ubiquitous.keys.CertificateStores;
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

/**
 * Holds one connection at a time, so instances are not meant for concurrent callers; each bind
 * replaces the identity used by later searches.
 */
public class LdapClient implements AutoCloseable {

    /**
     * Host, encryption and search settings are read from here on every call rather than cached, so
     * later calls see whatever the directory settings return at that time.
     */
    private final LdapDirectory settings;
    private final Logger logger;

    /**
     * Null until connect() succeeds; the public operations other than connect and close throw
     * IllegalStateException while it is null.
     */
    private LDAPConnection connection;

    /**
     * Positional table used for log formats, exception message formats, a join separator and, in
     * getUserAttributeValues, attribute names; filled once by the static block below.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the string table: two packed blocks of length-prefixed chunks, each chunk XORed with the block's key
        String[] strings = new String[26];
        // Next free slot of the 26-entry table; each decoded chunk fills exactly one slot, in
        // order.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Only the first chunk's length comes from this constant; every later length is read from
        // the character stored just before that chunk.
        int chunkLength = '\u001d';
        int position = -1;
        int key = 10;
        boolean lastBlock = false;
        while (true) {
            // Starting at -1 and pre-incrementing steps over the length character, so position
            // always lands on the chunk's first character.
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask repeats with period 7 over the chunk index and is combined with the
                // block key, so two characters seven apart use the same value.
                switch (index % 7) {
                    case 0:
                        mask = 5;
                        break;
                    case 1:
                        mask = 67;
                        break;
                    case 2:
                        mask = 120;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    case 4:
                        mask = 15;
                        break;
                    case 5:
                        mask = 15;
                        break;
                    default:
                        mask = 40;
                        break;
                }
                // XOR with the same value is its own inverse, so this one operation both encodes
                // and decodes.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning lets equal table entries share one String instance.
            strings[count++] = new String(chars).intern();
            // Advancing by the chunk length lands on the next length character; once past the
            // block end the loop either loads the second block or, if already there, stops.
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // Switches to the second block with its own first length and key, and resets position
            // so the same pre-increment logic applies.
            lastBlock = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = ';';
            position = -1;
            key = 106;
        }
        STRINGS = strings;
    }

    /**
     * Uses the no-op logger so the rest of the class can call logger without null checks.
     */
    public LdapClient(LdapDirectory settings) {
        this.settings = settings;
        this.logger = NOPLogger.NOP_LOGGER;
    }

    public LdapClient(LdapDirectory settings, Logger logger) {
        this.settings = settings;
        this.logger = logger;
    }

    /**
     * Returns true without contacting the server when the bind method is not SimpleCredentials;
     * otherwise binds as the service DN and reports whether the result code is SUCCESS.
     */
    public boolean checkBind() throws LdapException {
        try {
            // IllegalStateException is unchecked, so it passes the LDAPException catch unchanged.
            if (connection == null) throw new IllegalStateException();
            BindMethod bindMethod = settings.getSearchConfiguration().getBind();
            if (!(bindMethod instanceof SimpleCredentials)) return true;
            SimpleCredentials credentials = (SimpleCredentials) bindMethod;
            return connection.bind(credentials.getDistinguishedName(), credentials.getPassword().asString()).getResultCode().equals(ResultCode.SUCCESS);
        } catch (LDAPException e) {
            throw new LdapException(e);
        }
    }

    /**
     * Searches with whatever identity the connection currently has; it does not bind first.
     */
    public boolean hasEntries() throws LdapException {
        try {
            if (connection == null) throw new IllegalStateException();
            SearchConfiguration searchConfiguration = settings.getSearchConfiguration();
            // trim drops characters up to U+0020 and strip drops Unicode whitespace, so " uid "
            // becomes the presence filter (uid=*).
            Filter filter = Filter.createPresenceFilter(searchConfiguration.getUsernameAttribute().trim().strip());
            if (!searchConfiguration.getFilter().isBlank())
                filter = Filter.and(filter, Filter.create(normalizeFilterValue(searchConfiguration.getFilter())));
            SearchRequest searchRequest = new SearchRequest(
                    searchConfiguration.getBaseDn(),
                    SearchScope.SUB,
                    filter,
                    searchConfiguration.getUsernameAttribute());
            // A page size of 1 asks the server for at most one entry in this page, which is enough
            // to answer whether any exist.
            searchRequest.setControls(new SimplePagedResultsControl(1));
            var searchResult = connection.search(searchRequest);
            return searchResult.getEntryCount() > 0;
        } catch (LDAPException e) {
            throw new LdapException(e);
        }
    }

    /**
     * Finds the user's single entry, then binds as its DN; a lookup that matches zero or several
     * entries ends in LdapException, not false.
     */
    public boolean authenticate(String username, String password) throws LdapException {
        try {
            if (connection == null) throw new IllegalStateException();
            // If the bind password is empty, we should assume the user has failed authentication
            if (password == null || password.isEmpty()) {
                logger.debug(STRINGS[14]);
                return false;
            }
            // Find entry
            SearchConfiguration searchConfiguration = settings.getSearchConfiguration();
            // Only the username attribute is requested because just the DN is needed for the bind.
            var entry = findEntry(username, searchConfiguration.getUsernameAttribute());
            // Authenticate username and password
            logger.debug(STRINGS[0], entry.getDN());
            // After this call the connection stays bound as the user; findEntry and checkBind
            // rebind as the service account when they run.
            return connection.bind(entry.getDN(), password).getResultCode().equals(ResultCode.SUCCESS);
        } catch (LDAPException e) {
            throw new LdapException(e);
        }
    }

    /**
     * Returns the values of one attribute of the user's entry; a missing attribute gives an empty
     * immutable list, otherwise a fixed-size list backed by the returned array.
     */
    public List<String> getUserAttributeValues(String username) throws LdapException {
        if (connection == null) throw new IllegalStateException();
        String[] values = findEntry(username, STRINGS[18]).getAttributeValues(STRINGS[2]);
        if (values == null) return List.of();
        return Arrays.asList(values);
    }

    /**
     * Verifies the service bind first, so the request runs under that identity; a failed bind
     * throws LdapException before searching.
     */
    public SearchResult search(SearchRequest searchRequest) throws LdapException {
        try {
            if (connection == null) throw new IllegalStateException(STRINGS[17]);
            if (!checkBind()) throw new LdapException(STRINGS[9]);

            logger.info(STRINGS[7], searchRequest.getBaseDN(), searchRequest.getScope(), searchRequest.getFilter(), Arrays.toString(searchRequest.getAttributes()), searchRequest.getSizeLimit(), searchRequest.getTimeLimitSeconds());
            if (connection != null) logger.info(STRINGS[23], connection.getConnectedAddress(), connection.getConnectedPort(), connection.isConnected());
            SearchResult searchResult = connection.search(searchRequest);
            logger.info(STRINGS[21], searchResult.getEntryCount(), searchResult.getReferenceCount(), searchResult.getResultCode());
            // Logs the first entry's DN and, when there are two or more, the total count; zero
            // entries is logged as a warning with the base DN and filter.
            if (searchResult.getEntryCount() > 0) {
                logger.info(STRINGS[10], searchResult.getSearchEntries().get(0).getDN());
                if (searchResult.getEntryCount() > 1) {
                    logger.info(STRINGS[24], searchResult.getEntryCount());
                }
            } else
                logger.warn(STRINGS[13], searchRequest.getBaseDN(), searchRequest.getFilter());

            return searchResult;

        } catch (LDAPException e) {
            // On SIZE_LIMIT_EXCEEDED the entries received before the limit travel inside
            // LDAPSearchException, so those partial results are returned instead of failing; any
            // other code, or no attached result, is wrapped and thrown.
            if (e.getResultCode().equals(ResultCode.SIZE_LIMIT_EXCEEDED)) {
                logger.warn(STRINGS[1], e.getMessage());
                if (e instanceof LDAPSearchException) {
                    SearchResult searchResult = ((LDAPSearchException) e).getSearchResult();
                    if (searchResult != null) {
                        logger.debug(STRINGS[22], searchResult.getEntryCount(), searchResult.getReferenceCount());
                        return searchResult;
                    }
                }
            }
            throw new LdapException(e);
        }
    }

    /**
     * LDAPS encrypts from the first byte via the socket factory; StartTLS connects in plain text
     * and upgrades through the post-connect processor; any other encryption setting leaves both
     * null for a plain connection.
     */
    public LdapClient connect() throws LdapException {
        try {
            HostConfiguration hostConfig = settings.getHostConfiguration();
            EncryptionSettings encryption = hostConfig.getEncryption();
            SSLSocketFactory socketFactory = null;
            StartTLSPostConnectProcessor postConnectProcessor = null;
            String logMessage = STRINGS[16];
            if (encryption instanceof LdapsSettings) {
                LdapsSettings ldapsSettings = (LdapsSettings) encryption;
                logMessage = STRINGS[20];
                TrustManagerFactory tmf = createTrustManagerFactory(ldapsSettings.usesSystemCertificates(), ldapsSettings.getCertificates());
                SSLUtil sslUtil = new SSLUtil(tmf.getTrustManagers());
                socketFactory = sslUtil.createSSLSocketFactory();
            } else if (encryption instanceof StartTlsSettings) {
                StartTlsSettings starttlsSettings = (StartTlsSettings) encryption;
                TrustManagerFactory tmf = createTrustManagerFactory(starttlsSettings.usesSystemCertificates(), starttlsSettings.getCertificates());
                SSLUtil sslUtil = new SSLUtil(tmf.getTrustManagers());
                SSLContext sslContext = sslUtil.createSSLContext();
                postConnectProcessor = new StartTLSPostConnectProcessor(sslContext);
            }
            // The nulls are the connection options and the bind request, so the connection starts
            // unauthenticated until a method binds.
            ServerSet serverSet = new SingleServerSet(hostConfig.getHost(), hostConfig.getPort(), socketFactory, null, null, postConnectProcessor);
            logger.debug(STRINGS[11], logMessage, hostConfig.getHost(), hostConfig.getPort());
            connection = serverSet.getConnection();
            return this;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (IOException | LDAPException | GeneralSecurityException e) {
            throw new LdapException(e);
        }
    }

    /**
     * The username goes into an equality filter as an assertion value, not parsed filter text, so
     * characters such as * or ) in it match literally rather than changing the filter.
     */
    private SearchResultEntry findEntry(String username, String... requestedAttributes) throws LdapException {
        try {
            SearchConfiguration searchConfiguration = settings.getSearchConfiguration();
            BindMethod bindMethod = searchConfiguration.getBind();
            if (bindMethod instanceof SimpleCredentials) {
                SimpleCredentials credentials = (SimpleCredentials) bindMethod;
                logger.debug(STRINGS[19], credentials.getDistinguishedName());
                if (!connection.bind(credentials.getDistinguishedName(), credentials.getPassword().asString())
                        .getResultCode().equals(ResultCode.SUCCESS))
                    throw new LdapException(String.format(STRINGS[4], credentials.getDistinguishedName()));
            }
            Filter filter = Filter.createEqualityFilter(searchConfiguration.getUsernameAttribute().trim().strip(), username);
            if (!searchConfiguration.getFilter().isBlank()) {
                String value = normalizeFilterValue(searchConfiguration.getFilter());
                logger.debug(STRINGS[5], value);
                filter = Filter.and(filter, Filter.create(value));
            }
            SearchRequest searchRequest = new SearchRequest(
                searchConfiguration.getBaseDn(),
                SearchScope.SUB,
                filter,
                requestedAttributes
            );
            logger.debug(STRINGS[6], searchConfiguration.getBaseDn(), filter);
            SearchResult searchResult = connection.search(searchRequest);
            // The cast to Object selects the single-argument debug overload for the joined entry
            // text.
            logger.debug(STRINGS[25], (Object) searchResult.getSearchEntries().stream().map(Entry::toString).collect(Collectors.joining(STRINGS[15])));
            // There can only be one
            if (searchResult.getEntryCount() == 0)
                throw new LdapException(String.format(STRINGS[8], filter));
            // Two or more matches are rejected so authentication never binds to whichever entry
            // happens to come first.
            if (searchResult.getEntryCount() >= 2)
                throw new LdapException(String.format(STRINGS[12], filter));
            SearchResultEntry entry = searchResult.getSearchEntries().get(0);
            logger.debug(STRINGS[3], entry.getDN());
            return entry;
        } catch (LDAPException e) {
            throw new LdapException(e);
        }
    }

    /**
     * Does nothing if connect never succeeded; the field is not cleared afterwards.
     */
    @Override
    public void close() {
        if (connection == null) return;
        connection.close();
    }

    /**
     * Callers pass the result to Filter.create, so a malformed configured filter surfaces there as
     * LDAPException and is wrapped into LdapException.
     */
    private static String normalizeFilterValue(String filterValue) throws LDAPException {
        // Remove extraneous space
        filterValue = filterValue.trim().strip();
        // Wrap the filter when it has neither the leading nor the trailing delimiter
        if (!filterValue.startsWith("")
                && !filterValue.endsWith(""))
            filterValue = "" + filterValue + "";
        return filterValue;
    }

    /**
     * Builds one key store from the system's accepted issuers, when requested, followed by the
     * custom certificates, and initializes a fresh factory with it so both sets are trusted
     * together.
     */
    private static TrustManagerFactory createTrustManagerFactory(boolean useSystemTrustStore, List<Certificate> customCertificates) throws GeneralSecurityException, IOException {
        List<Certificate> certificates = new ArrayList<>();
        if (useSystemTrustStore) {
            TrustManagerFactory systemManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the JRE's default trust store.
            systemManagerFactory.init((KeyStore) null);
            for (TrustManager trustManager : systemManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    X509TrustManager x509Manager = (X509TrustManager) trustManager;
                    certificates.addAll(Arrays.asList(x509Manager.getAcceptedIssuers()));
                }
            }
        }
        certificates.addAll(customCertificates);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(CertificateStores.createKeyStore(certificates));
        return tmf;
    }
}
