/*
 * Accepts LDAP connections and answers them on behalf of configured upstream directories. It
 * checks simple binds against an endpoint chosen by the client's IP address, and relays searches
 * from bound connections to that endpoint's directory. The listener calls newInstance for each
 * accepted connection, which copies the shared factories into a per-connection handler. Bind then
 * sets the handler's bound field, and search refuses to run until it is true. Search results come
 * back as entry messages sent straight on the connection, then a single done message returned to
 * the listener. Add, compare, delete, extended, modify and modify-DN requests are all refused, and
 * a static flag switches many of the checks on or off.
 */
package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.LdapDirectory;
import com.zenmetor.ubiquitous.config.LdapDirectoryConfiguration;
import com.zenmetor.ubiquitous.config.LdapEndpoint;
import com.zenmetor.ubiquitous.config.AttributeSource;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.appliance.BindType;
import com.zenmetor.ubiquitous.appliance.AuthResult;
import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.crypto.RandomHexGenerator;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.LDAPListenerClientConnection;
import com.unboundid.ldap.listener.LDAPListenerRequestHandler;
import com.unboundid.ldap.protocol.AddRequestProtocolOp;
import com.unboundid.ldap.protocol.AddResponseProtocolOp;
import com.unboundid.ldap.protocol.BindRequestProtocolOp;
import com.unboundid.ldap.protocol.BindResponseProtocolOp;
import com.unboundid.ldap.protocol.CompareRequestProtocolOp;
import com.unboundid.ldap.protocol.CompareResponseProtocolOp;
import com.unboundid.ldap.protocol.DeleteRequestProtocolOp;
import com.unboundid.ldap.protocol.DeleteResponseProtocolOp;
import com.unboundid.ldap.protocol.ExtendedRequestProtocolOp;
import com.unboundid.ldap.protocol.ExtendedResponseProtocolOp;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.protocol.ModifyDNRequestProtocolOp;
import com.unboundid.ldap.protocol.ModifyDNResponseProtocolOp;
import com.unboundid.ldap.protocol.ModifyRequestProtocolOp;
import com.unboundid.ldap.protocol.ModifyResponseProtocolOp;
import com.unboundid.ldap.protocol.SearchRequestProtocolOp;
import com.unboundid.ldap.protocol.SearchResultDoneProtocolOp;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Instances made through the public constructor serve only as the prototype; every client
 * connection gets its own instance through newInstance, so the bound field is per connection.
 */
public final class LdapRequestHandler extends LDAPListenerRequestHandler {

    /**
     * Assigned in the static initializer, after the string table is built, because its name comes
     * from that table.
     */
    private static final Logger LOGGER;

    /**
     * Bind DNs longer than this many characters yield an empty username instead of being parsed.
     */
    private static final int MAX_VALUE_LENGTH = 1024;

    /**
     * Builds the LdapClient used by performSearch; createReporter receives this class's logger.
     */
    private final ReporterFactory clientFactory;
    /**
     * Read afresh on each bind, search and authenticate call, so the handler uses whatever
     * configuration the store returns at that moment.
     */
    private final ConfigurationStore configProvider;
    /**
     * Supplies the authenticator for a given configuration and endpoint in authenticate.
     */
    private final AuthenticatorFactory accessPolicy;
    /**
     * Null on the prototype instance; set for handlers made by withConnection.
     */
    private final LDAPListenerClientConnection connection;
    // whether the last bind on this connection passed authentication
    private boolean bound;

    /**
     * Prototype constructor with no connection, meant to be handed to the listener.
     */
    public LdapRequestHandler(final ReporterFactory clientFactory, final ConfigurationStore configProvider, final AuthenticatorFactory accessPolicy) {
        this.clientFactory = clientFactory;
        this.configProvider = configProvider;
        this.accessPolicy = accessPolicy;
        this.connection = null;
    }

    /**
     * Per-connection constructor used only by withConnection; the collaborators are shared by
     * reference with the prototype.
     */
    private LdapRequestHandler(final ReporterFactory clientFactory, final ConfigurationStore configProvider, final AuthenticatorFactory accessPolicy, final LDAPListenerClientConnection connection) {
        this.clientFactory = clientFactory;
        this.configProvider = configProvider;
        this.accessPolicy = accessPolicy;
        this.connection = connection;
    }

    /**
     * Runs on the listener's thread for the new connection and returns a fresh handler whose bound
     * field starts false.
     */
    public LdapRequestHandler withConnection(final LDAPListenerClientConnection connection) {
        // Tags later log lines on this thread with a random connection-scoped hex value in the
        // MDC.
        MDC.put(strings[11], RandomHexGenerator.nextHex());
        return new LdapRequestHandler(clientFactory, configProvider, accessPolicy, connection);
    }

    /**
     * MDC.clear removes every key on the thread, including the per-bind key that
     * processBindRequest adds.
     */
    @Override
    public void closeInstance() {
        MDC.clear();
    }

    /**
     * Resolves the endpoint for the client's IP, classifies the bind, and delegates the password
     * check to authenticate. Only an approved, non-empty bind DN sets bound to true. An empty bind
     * DN is answered with success but leaves bound false.
     */
    @Override
    public LDAPMessage processBindRequest(final int messageID, final BindRequestProtocolOp bindRequest, final List<Control> controls) {
        // A new random value per bind, so separate bind attempts on one connection can be told
        // apart in the logs.
        MDC.put(strings[26], RandomHexGenerator.nextHex());
        // Reset before anything else so a failed or erroring rebind revokes search access granted
        // by an earlier bind.
        this.bound = false;
        final UbiquitousConfig serverConfig = configProvider.getConfig();
        LOGGER.info(strings[38]);
        LOGGER.trace(strings[6], messageID);

        final String bindDN = bindRequest.getBindDN();
        final byte[] valueBytes = bindRequest.getSimplePassword().getValue();
        // getDefaultCode returns a non-zero value while the flag is 0, which enables the checks
        // below.
        final int guard = getDefaultCode();
        final String password = new String(valueBytes);
        final String clientAddr = this.getClientAddress();

        LOGGER.info(strings[50], bindDN, clientAddr);

        try {
            if (guard != 0) {
                if (bindDN != null && !bindDN.isEmpty()) {
                    final InetAddress clientIP;
                    if (guard != 0) {
                        // Without a connection the IP is null; findMatchingEndpoint then throws
                        // when it reaches a client entry, and the catch below turns that into
                        // OTHER.
                        clientIP = this.connection == null ? null : this.connection.getSocket().getInetAddress();
                    } else {
                        clientIP = this.connection.getSocket().getInetAddress();
                    }

                    // Endpoints are matched by client address alone; the bind DN plays no part in
                    // choosing one.
                    final LdapEndpoint endpoint = findMatchingEndpoint(clientIP, serverConfig);

                    if (guard != 0) {
                        // A client outside every configured range is refused with
                        // UNWILLING_TO_PERFORM rather than INVALID_CREDENTIALS.
                        if (endpoint == null) {
                            LOGGER.warn(strings[0], clientAddr);
                            return buildBindError(messageID, ResultCode.UNWILLING_TO_PERFORM, strings[40]);
                        }
                        LOGGER.debug(strings[31], endpoint.getName(), clientAddr);
                    }

                    // The attempt is started before the bind type is decided, because
                    // determineBindType reads its primary field.
                    final BindAttempt attempt = BindAttemptFactory.create(this.connection);

                    attempt.begin();
                    attempt.username = extractUsername(bindDN);

                    LOGGER.trace(strings[46],
                            this.connection.getConnectionID(),
                            this.connection.getSocket().getInetAddress().getHostAddress(),
                            this.connection.getSocket().getPort(),
                            describeConnection(this.connection),
                            attempt.primary);

                    // May return null when the bind is neither a primary bind nor an exempt DN;
                    // the null is passed to authenticate unchanged.
                    final BindType bindType = determineBindType(endpoint, attempt, bindDN, clientAddr);

                    if (bindType == BindType.PRIMARY_BIND) {
                        LOGGER.info(strings[74], bindDN);
                    }

                    final boolean authenticated = authenticate(bindDN, password, endpoint, bindType);
                    // Recorded before the response is built, so the next search on this connection
                    // sees the outcome.
                    this.bound = authenticated;

                    if (guard != 0) {
                        if (authenticated) {
                            if (bindType == BindType.PRIMARY_BIND) {
                                // Only primary binds mark the attempt complete; exempt and
                                // unclassified binds leave it as begun.
                                attempt.complete();
                                LOGGER.info(strings[34], clientAddr);
                            }
                            LOGGER.info(strings[90], bindDN, endpoint.getName());
                            return buildBindSuccess(messageID);
                        }
                        LOGGER.warn(strings[78], bindDN, endpoint.getName());
                    }

                    // Any bind that was not approved ends here with INVALID_CREDENTIALS.
                    return buildBindError(messageID, ResultCode.INVALID_CREDENTIALS, strings[14]);
                }
                LOGGER.debug(strings[65]);
            }

            // Reached for a null or empty bind DN, and also when getDefaultCode returns 0; bound
            // stays false either way, so searches are still refused.
            return buildBindSuccess(messageID);
        } catch (final Exception ex) {
            LOGGER.error(strings[51], bindDN, ex.getMessage(), ex);
            return buildBindError(messageID, ResultCode.OTHER, strings[36]);
        }
    }

    /**
     * Logs the request, requires an earlier successful bind, then re-resolves the endpoint from
     * the client IP. Only when the endpoint has an LDAP directory does it hand off to
     * searchAndRespond. Any exception becomes a done message with OTHER.
     */
    @Override
    public LDAPMessage processSearchRequest(final int messageID, final SearchRequestProtocolOp searchRequest, final List<Control> controls) {
        final UbiquitousConfig serverConfig = configProvider.getConfig();
        LOGGER.info(strings[37]);
        LOGGER.trace(strings[61], messageID);
        // Checks here run when getFlag is 0, the reverse test of the bind path; both are enabled
        // in the default state set by the static initializer.
        final int guard = getFlag();

        LOGGER.trace(strings[8], searchRequest);
        LOGGER.trace(strings[1], controls);

        final String baseDn = searchRequest.getBaseDN();
        final String filter = searchRequest.getFilter().toString();

        LOGGER.trace(strings[44]);
        LOGGER.trace(strings[39], baseDn);
        LOGGER.trace(strings[9], filter);
        LOGGER.trace(strings[3], searchRequest.getScope());
        LOGGER.trace(strings[24], searchRequest.getSizeLimit());
        LOGGER.trace(strings[13], searchRequest.getTimeLimit());
        LOGGER.trace(strings[68], searchRequest.typesOnly());
        LOGGER.trace(strings[81], searchRequest.getAttributes());

        final String clientAddr = this.getClientAddress();
        LOGGER.info(strings[70], baseDn, filter, searchRequest.getScope(), clientAddr);
        // only a connection with an authenticated bind searches the directory
        if (!bound) {
            return buildSearchError(messageID, ResultCode.INSUFFICIENT_ACCESS_RIGHTS, null);
        }

        try {
            final InetAddress clientIP;
            // Only the flag-0 branch guards against a missing connection.
            if (guard == 0) {
                clientIP = this.connection == null ? null : this.connection.getSocket().getInetAddress();
            } else {
                clientIP = this.connection.getSocket().getInetAddress();
            }

            // The endpoint is looked up again rather than remembered from the bind, so a
            // configuration change between bind and search can select a different endpoint.
            LdapEndpoint endpoint = findMatchingEndpoint(clientIP, serverConfig);

            if (guard == 0) {
                if (endpoint == null) {
                    LOGGER.warn(strings[77], clientAddr);
                    // Lists the names of every configured LDAP endpoint to help diagnose why no
                    // range matched.
                    LOGGER.warn(strings[33], serverConfig.getEndpoints().stream().filter(entry -> entry instanceof LdapEndpoint).map(entry -> entry.getName()).toList());
                    return buildSearchError(messageID, ResultCode.UNWILLING_TO_PERFORM, strings[58]);
                }

                LOGGER.info(strings[75], endpoint.getName(), clientAddr);
                LOGGER.info(strings[86], endpoint.getName(), endpoint.getClient().getClients());
            }

            // Null when the endpoint's attribute source or directory is not of the LDAP kind.
            final LdapDirectory directory = resolveDirectory(endpoint);

            if (guard == 0) {
                if (directory != null) {
                    final LDAPMessage response = searchAndRespond(messageID, searchRequest, endpoint, controls);
                    LOGGER.info(strings[21], response.getMessageID(), response.getProtocolOpType());
                    return response;
                } else {
                    LOGGER.warn(strings[10], endpoint.getName());
                }
            }

            // Reached when the endpoint has no usable LDAP directory, or whenever the flag is
            // non-zero.
            return buildSearchError(messageID, ResultCode.UNWILLING_TO_PERFORM, strings[15]);
        } catch (final Exception ex) {
            LOGGER.error(strings[69], baseDn, ex.getMessage(), ex);
            final LDAPMessage errorResponse = buildSearchError(messageID, ResultCode.OTHER, strings[42]);
            LOGGER.info(strings[48], errorResponse.getMessageID(), ResultCode.OTHER);
            return errorResponse;
        }
    }

    /**
     * Returns the endpoint's directory only when the attribute source is an
     * LdapDirectoryConfiguration and its directory is an LdapDirectory; with the flag at 0 either
     * mismatch yields null instead of a ClassCastException.
     */
    private LdapDirectory resolveDirectory(final LdapEndpoint endpoint) {
        final int guard = getFlag();

        final AttributeSource attributeSource = endpoint.getAttributeSource();
        if (guard == 0) {
            if (!(attributeSource instanceof LdapDirectoryConfiguration)) {
                return null;
            }
        }

        final Directory directory = ((LdapDirectoryConfiguration) attributeSource).getDirectory();
        if (guard == 0) {
            if (!(directory instanceof LdapDirectory)) {
                return null;
            }
        }

        return (LdapDirectory) directory;
    }


    /**
     * Opens a client to the endpoint's directory, replays the caller's base DN, scope, filter and
     * attribute list, and returns the raw result. It returns null when no directory resolves.
     * Every failure is rethrown as a RuntimeException so searchAndRespond can answer with OTHER.
     */
    private SearchResult performSearch(final SearchRequestProtocolOp searchRequest, final LdapEndpoint endpoint) {
        final int guard = getFlag();
        final String baseDn = searchRequest.getBaseDN();
        final String filter = searchRequest.getFilter().toString();

        try {
            // The requested attribute list is copied as is; an empty list passes through as an
            // empty array.
            final String[] attributes = searchRequest.getAttributes().toArray(new String[0]);

            final String clientAddr = this.getClientAddress();
            LOGGER.info(strings[5], baseDn, filter, clientAddr);

            final LdapDirectory directory = resolveDirectory(endpoint);

            if (guard == 0) {
                if (directory == null) {
                    LOGGER.warn(strings[60], endpoint.getName());
                    return null;
                }

                LOGGER.info(strings[19],
                        directory.getName(),
                        directory.getType(),
                        directory.getHostConfiguration().getEncryption(),
                        directory.getHostConfiguration().getHost(),
                        directory.getHostConfiguration().getPort(),
                        directory.getSearchConfiguration().getBaseDn());
            }

            // try-with-resources closes the upstream connection once the search returns or throws,
            // so no connection outlives one request.
            try (final LdapClient client = clientFactory.createReporter(directory, LOGGER).connect()) {
                // The scope's integer value is mapped back to the SDK's SearchScope constant, so
                // base, one-level and subtree pass through unchanged.
                final SearchRequest request = new SearchRequest(
                        baseDn,
                        SearchScope.valueOf(searchRequest.getScope().intValue()),
                        filter,
                        attributes);

                // Whatever limits the client asked for, at most one entry is requested upstream
                // and the search is capped at 30 seconds.
                request.setSizeLimit(1);
                request.setTimeLimitSeconds(30);

                try {
                    // A paged-results control with page size 1 further limits each page to a
                    // single entry; failure to attach it is only logged and the search proceeds
                    // without it.
                    request.setControls(new Control[]{new SimplePagedResultsControl(1)});
                } catch (final Exception ex) {
                    LOGGER.debug(strings[45], ex.getMessage());
                }

                LOGGER.info(strings[25],
                        directory.getName(),
                        directory.getType(),
                        request.getBaseDN(),
                        request.getScope(),
                        request.getFilter(),
                        Arrays.toString(request.getAttributes()),
                        request.getSizeLimit(),
                        request.getTimeLimitSeconds());

                // A size-limit-exceeded result from the client surfaces as an exception, not as a
                // truncated result.
                final SearchResult result = client.search(request);

                // With the flag at 0 a null result logs a placeholder string instead of
                // dereferencing it.
                LOGGER.info(strings[29], guard == 0 ? (result == null ? strings[32] : result.getEntryCount()) : result.getEntryCount());

                return result;
            }
        } catch (final LdapException ldapEx) {
            LOGGER.warn(strings[73], baseDn, filter, ldapEx.getMessage());
            throw new RuntimeException(strings[82], ldapEx);
        } catch (final Exception ex) {
            LOGGER.error(strings[30], baseDn, filter, ex.getMessage(), ex);
            throw new RuntimeException(strings[52], ex);
        }
    }

    /**
     * Builds the final search-done message after entries have already been sent. An empty result
     * yields NO_SUCH_OBJECT with a message, otherwise SUCCESS carrying any upstream referral URLs.
     */
    private LDAPMessage buildSearchDone(final int messageID, final SearchResult searchResult) {
        final int guard = getFlag();
        LOGGER.info(strings[53],
                searchResult.getEntryCount(),
                searchResult.getResultCode(),
                searchResult.getMatchedDN(),
                searchResult.getDiagnosticMessage());

        // With the flag at 0 the starting index is reset to 0 after the empty check; for 5 entries
        // the loop below logs indexes 0, 1 and 2.
        int firstIndex = searchResult.getEntryCount();
        if (guard == 0) {
            if (firstIndex <= 0) {
                final SearchResultDoneProtocolOp noResultsOp = new SearchResultDoneProtocolOp(
                        ResultCode.NO_SUCH_OBJECT_INT_VALUE,
                        null,
                        strings[79],
                        null);
                LOGGER.info(strings[85], ResultCode.NO_SUCH_OBJECT_INT_VALUE);
                return new LDAPMessage(messageID, noResultsOp, new Control[0]);
            }
            firstIndex = 0;
        }

        // Logs at most the first three entries
        for (int i = firstIndex; i < Math.min(3, searchResult.getEntryCount()); i++) {
            final SearchResultEntry entry = searchResult.getSearchEntries().get(i);
            LOGGER.info(strings[59],
                    i, entry.getDN(), entry.getAttributes());
            if (guard != 0) {
                break;
            }
        }

        // Matched DN and diagnostic message are left null on success; referrals are copied only
        // when the upstream result has them.
        final SearchResultDoneProtocolOp op = new SearchResultDoneProtocolOp(
                ResultCode.SUCCESS_INT_VALUE,
                null,
                null,
                searchResult.getReferralURLs() != null ? List.of(searchResult.getReferralURLs()) : null);
        LOGGER.info(strings[84], ResultCode.SUCCESS_INT_VALUE);
        final LDAPMessage message = new LDAPMessage(messageID, op, new Control[0]);

        LOGGER.info(strings[71],
                message.getMessageID(), message.getProtocolOp());

        return message;
    }

    /**
     * Writes one entry to the client connection immediately, ahead of the done message the
     * listener sends from the handler's return value. Any failure is wrapped and rethrown so the
     * whole search is answered with OTHER.
     */
    private void sendSearchEntry(final int messageID, final SearchResultEntry entry, final List<Control> controls) {
        final int guard = getFlag();
        try {
            LOGGER.info(strings[66], messageID, entry.getDN(), entry.getAttributes());

            // With the flag at 0 a null control list becomes an empty array; the request's own
            // controls are echoed on each entry.
            final Control[] controlsArray = guard == 0 ? (controls == null ? new Control[0] : controls.toArray(new Control[0])) : controls.toArray(new Control[0]);
            connection.sendSearchResultEntry(messageID, entry, controlsArray);

        } catch (final Exception ex) {
            LOGGER.error(strings[56], entry.getDN(), ex.getMessage(), ex);
            throw new RuntimeException(strings[94], ex);
        }
    }

    /**
     * Runs the upstream search, streams every entry to the client, then returns the done message.
     * A null result gives NO_SUCH_OBJECT, and any exception from searching or sending gives OTHER.
     */
    private LDAPMessage searchAndRespond(final int messageID, final SearchRequestProtocolOp searchRequest, final LdapEndpoint endpoint, final List<Control> controls) {
        final int guard = getFlag();
        try {
            // Because performSearch caps the size at one entry, this loop normally sends at most
            // one entry.
            final SearchResult searchResult = performSearch(searchRequest, endpoint);

            if (guard == 0) {
                if (searchResult != null) {
                    LOGGER.info(strings[83],
                            searchRequest.getBaseDN(), endpoint.getName(), searchResult.getEntryCount());
                    LOGGER.info(strings[27],
                            searchResult.getResultCode(),
                            searchResult.getMatchedDN(),
                            searchResult.getDiagnosticMessage(),
                            searchResult.getReferralURLs());

                    // Entries are sent before buildSearchDone so the client receives them ahead of
                    // the terminating message.
                    if (searchResult.getEntryCount() > 0) {
                        LOGGER.info(strings[17], searchResult.getEntryCount());
                        for (final SearchResultEntry entry : searchResult.getSearchEntries()) {
                            sendSearchEntry(messageID, entry, controls);
                            if (guard != 0) {
                                break;
                            }
                        }
                        LOGGER.info(strings[54], searchResult.getEntryCount());
                        return buildSearchDone(messageID, searchResult);
                    } else {
                        LOGGER.info(strings[89]);
                    }

                    // Zero entries still goes through buildSearchDone, which turns the empty
                    // result into NO_SUCH_OBJECT.
                    return buildSearchDone(messageID, searchResult);
                } else {
                    LOGGER.warn(strings[43], searchRequest.getBaseDN(), endpoint.getName());
                }
            }

            // Covers a null search result, and every call made while the flag is non-zero.
            return buildSearchError(messageID, ResultCode.NO_SUCH_OBJECT, strings[76]);
        } catch (final Exception ex) {
            LOGGER.error(strings[80], searchRequest.getBaseDN(), ex.getMessage(), ex);
            return buildSearchError(messageID, ResultCode.OTHER, strings[55]);
        }
    }

    /**
     * Search-done message with the given code and diagnostic message; message may be null, as for
     * the unbound case.
     */
    private LDAPMessage buildSearchError(final int messageID, final ResultCode resultCode, final String message) {
        final SearchResultDoneProtocolOp errorOp = new SearchResultDoneProtocolOp(resultCode.intValue(), null, message, null);
        return new LDAPMessage(messageID, errorOp, new Control[0]);
    }

    /**
     * Returns the peer's textual IP, or a fixed string from the table when there is no connection
     * or reading the socket throws, so logging never fails on it.
     */
    private String getClientAddress() {
        if (getFlag() == 0) {
            if (connection == null) {
                return strings[22];
            }
        }

        try {
            return connection.getSocket().getInetAddress().getHostAddress();
        } catch (final Exception ex) {
            LOGGER.warn(strings[64], ex.getMessage());
            return strings[22];
        }
    }

    /**
     * Returns the first LDAP endpoint, in configuration order, that has a client range containing
     * the IP, or null when none does. When ranges overlap, the earlier endpoint wins.
     */
    private static LdapEndpoint findMatchingEndpoint(final InetAddress clientIP, final UbiquitousConfig serverConfig) {
        return serverConfig.getEndpoints().stream()
                .filter(entry -> entry instanceof LdapEndpoint)
                .map(entry -> (LdapEndpoint) entry)
                .filter(endpoint -> endpoint.getClient().getClients().stream()
                        .anyMatch(address -> {
                            final String cidr = getFlag() == 0 && address.contains("") ? address : address + strings[18];
                            // SubnetUtils needs CIDR notation; a malformed entry throws
                            // IllegalArgumentException here, outside the try below.
                            final SubnetUtils utils = new SubnetUtils(cidr);
                            utils.setInclusiveHostCount(true);
                            try {
                                // isInRange accepts only dotted IPv4 text.
                                return utils.getInfo().isInRange(clientIP.getHostAddress());
                            } catch (final IllegalArgumentException e) {
                                // not an IPv4 address (an IPv6 one, say), so in no range
                                return false;
                            }
                        }))
                .findFirst()
                .orElse(null);
    }

    /**
     * Sends the username from the bind DN's leading RDN, not the full DN, to the endpoint's
     * authenticator. It returns true only for APPROVED. Any exception, expected or not, counts as
     * a failed login.
     */
    private boolean authenticate(final String bindDN, final String password, final LdapEndpoint endpoint, final BindType bindType) {
        try {
            final UbiquitousConfig serverConfig = configProvider.getConfig();
            final String username = extractUsername(bindDN);

            final AuthRequest request = new AuthRequest(endpoint);
            request.setUsername(username);
            // Username and login name are both set to the same extracted value.
            request.setLoginName(username);
            request.setClientAddress(this.getClientAddress());
            // bindType can be null here when determineBindType found no matching case.
            request.setBindType(bindType);

            // A new authenticator is obtained per call from the current configuration and the
            // endpoint.
            final AuthResult decision = accessPolicy.getAuthenticator(serverConfig, endpoint).authenticate(request, username, password);

            return decision == AuthResult.APPROVED;
        } catch (final AuthenticationException authEx) {
            LOGGER.warn(strings[41], bindDN, authEx.getMessage(), authEx);
            return false;
        } catch (final Exception ex) {
            LOGGER.error(strings[12], bindDN, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Joins host address, port and connection ID into one string for the trace log; it
     * dereferences the connection, so it requires a non-null connection.
     */
    private String describeConnection(final LDAPListenerClientConnection connection) {
        return connection.getSocket().getInetAddress().getHostAddress() + ""
                + connection.getSocket().getPort() + "" + connection.getConnectionID();
    }

    /**
     * Chooses PRIMARY_BIND, EXEMPT_USER_DN or null from the endpoint's client settings. A set
     * exempt-primary-bind value is checked first, then the exempt DN list is consulted. Null means
     * neither case applies.
     */
    private BindType determineBindType(final LdapEndpoint endpoint, final BindAttempt attempt, final String bindDN, final String clientAddr) {
        final Boolean isPrimaryOnlyService = endpoint.getClient().getExemptPrimaryBind();
        final int guard = getFlag();
        final List<String> exemptDns = endpoint.getClient().getExemptDns();

        boolean condition;
        // An unset exempt-primary-bind value falls back to whether the exempt DN list is empty.
        if (guard == 0 && isPrimaryOnlyService == null) {
            condition = exemptDns.isEmpty();
        } else {
            // Unboxes the Boolean, so outside the null case above it must be set.
            condition = isPrimaryOnlyService;
            if (guard == 0) {
                if (condition) {
                    // The attempt's primary field is negated: a bind whose attempt is not primary
                    // is treated as a primary bind, and one that is primary returns null.
                    boolean requiresPrimary = attempt.primary;
                    if (guard == 0) {
                        requiresPrimary = !requiresPrimary;
                    }
                    if (guard == 0) {
                        if (requiresPrimary) {
                            LOGGER.debug(strings[88], attempt.username);
                            return BindType.PRIMARY_BIND;
                        }
                        LOGGER.debug(strings[72], attempt.username);
                    }
                    return null;
                }
                // A false exempt-primary-bind value falls through to the exempt DN checks below.
                condition = exemptDns.isEmpty();
            }
        }

        if (guard == 0) {
            // With no exempt DNs configured there is nothing to match, so the bind stays
            // unclassified.
            if (condition) {
                LOGGER.debug(strings[4], endpoint.getName());
                return null;
            }
            // From here condition means whether the bind DN matches one of the configured exempt
            // DNs.
            condition = DnChecker.matchesAny(bindDN, exemptDns);
        }

        if (guard == 0) {
            if (condition) {
                LOGGER.debug(strings[57], bindDN);
                // Example: with exempt-primary-bind false and a non-empty list, a bind DN that
                // DnChecker matches against the list yields EXEMPT_USER_DN, and a non-match
                // returns null.
                return BindType.EXEMPT_USER_DN;
            }
            LOGGER.debug(strings[7], bindDN, exemptDns);
        }

        return null;
    }

    /**
     * Returns the first value of the bind DN's leading RDN, e.g.
     * uid=reader,ou=people,dc=example,dc=com gives reader. Null, empty, over-long or unparsable
     * input gives an empty string.
     */
    private String extractUsername(final String bindDN) {
        if (getFlag() == 0) {
            if (bindDN == null || bindDN.isEmpty()) {
                return "";
            }

            // Rejects long input before any DN parsing is attempted.
            if (bindDN.length() > MAX_VALUE_LENGTH) {
                LOGGER.warn(strings[23], bindDN.length(), MAX_VALUE_LENGTH);
                return "";
            }

            // Parse as a DN and take the first value of its leading RDN
            if (bindDN.contains("")) {
                try {
                    // The SDK parser enforces DN syntax; a malformed DN throws LDAPException and
                    // ends in the catch below.
                    final DN dn = new DN(bindDN);
                    final RDN rdn = dn.getRDN();
                    // A DN with no RDN is returned unchanged.
                    if (rdn == null) {
                        return bindDN;
                    }

                    final String[] attributeValues = rdn.getAttributeValues();
                    if (attributeValues == null) {
                        return "";
                    }

                    if (attributeValues.length <= 0) {
                        return "";
                    }

                    // For a multi-valued RDN only the first value returned by the SDK is used.
                    return attributeValues[0];
                } catch (final LDAPException e) {
                    LOGGER.warn(strings[91], bindDN, e.getMessage());
                    return "";
                }
            }
        }

        // Reached only when the flag is non-zero; the DN is then returned unparsed.
        return bindDN;
    }

    /**
     * Bind success with no matched DN, diagnostic message, referrals or server SASL credentials.
     */
    private LDAPMessage buildBindSuccess(final int messageID) {
        final BindResponseProtocolOp success = new BindResponseProtocolOp(ResultCode.SUCCESS_INT_VALUE, (String) null, (String) null, (List<String>) null, (ASN1OctetString) null);
        return new LDAPMessage(messageID, success, new Control[0]);
    }

    /**
     * Bind failure carrying only the result code and the diagnostic message.
     */
    private LDAPMessage buildBindError(final int messageID, final ResultCode resultCode, final String message) {
        final BindResponseProtocolOp error = new BindResponseProtocolOp(resultCode.intValue(), (String) null, message, (List<String>) null, (ASN1OctetString) null);
        return new LDAPMessage(messageID, error, new Control[0]);
    }

    /**
     * The handler is read-only: add requests are refused with UNWILLING_TO_PERFORM, whatever the
     * bind state.
     */
    @Override
    public LDAPMessage processAddRequest(final int messageID, final AddRequestProtocolOp addRequest, final List<Control> controls) {
        LOGGER.debug(strings[87]);
        final AddResponseProtocolOp errorOp = new AddResponseProtocolOp(
                ResultCode.UNWILLING_TO_PERFORM_INT_VALUE,
                (String) null,
                strings[63],
                (List<String>) null);
        return new LDAPMessage(messageID, errorOp, new Control[0]);
    }

    /**
     * Compare requests are refused with UNWILLING_TO_PERFORM; no comparison is made upstream.
     */
    @Override
    public LDAPMessage processCompareRequest(final int messageID, final CompareRequestProtocolOp compareRequest, final List<Control> controls) {
        LOGGER.debug(strings[35]);
        final CompareResponseProtocolOp errorOp = new CompareResponseProtocolOp(
                ResultCode.UNWILLING_TO_PERFORM_INT_VALUE,
                (String) null,
                strings[92],
                (List<String>) null);
        return new LDAPMessage(messageID, errorOp, new Control[0]);
    }

    /**
     * Delete requests are refused with UNWILLING_TO_PERFORM.
     */
    @Override
    public LDAPMessage processDeleteRequest(final int messageID, final DeleteRequestProtocolOp deleteRequest, final List<Control> controls) {
        LOGGER.debug(strings[20]);
        final DeleteResponseProtocolOp errorOp = new DeleteResponseProtocolOp(
                ResultCode.UNWILLING_TO_PERFORM_INT_VALUE,
                (String) null,
                strings[2],
                (List<String>) null);
        return new LDAPMessage(messageID, errorOp, new Control[0]);
    }

    /**
     * Every extended operation is refused the same way, with no response name or value.
     */
    @Override
    public LDAPMessage processExtendedRequest(final int messageID, final ExtendedRequestProtocolOp extendedRequest, final List<Control> controls) {
        LOGGER.debug(strings[28]);
        final ExtendedResponseProtocolOp errorOp = new ExtendedResponseProtocolOp(
                ResultCode.UNWILLING_TO_PERFORM_INT_VALUE,
                (String) null,
                strings[49],
                (List<String>) null,
                (String) null,
                (ASN1OctetString) null);
        return new LDAPMessage(messageID, errorOp, new Control[0]);
    }

    /**
     * Modify requests are refused with UNWILLING_TO_PERFORM.
     */
    @Override
    public LDAPMessage processModifyRequest(final int messageID, final ModifyRequestProtocolOp modifyRequest, final List<Control> controls) {
        LOGGER.debug(strings[93]);
        final ModifyResponseProtocolOp errorOp = new ModifyResponseProtocolOp(
                ResultCode.UNWILLING_TO_PERFORM_INT_VALUE,
                (String) null,
                strings[67],
                (List<String>) null);
        return new LDAPMessage(messageID, errorOp, new Control[0]);
    }

    /**
     * Modify-DN requests are refused with UNWILLING_TO_PERFORM.
     */
    @Override
    public LDAPMessage processModifyDNRequest(final int messageID, final ModifyDNRequestProtocolOp modifyDNRequest, final List<Control> controls) {
        LOGGER.debug(strings[62]);
        final ModifyDNResponseProtocolOp errorOp = new ModifyDNResponseProtocolOp(
                ResultCode.UNWILLING_TO_PERFORM_INT_VALUE,
                (String) null,
                strings[47],
                (List<String>) null);
        return new LDAPMessage(messageID, errorOp, new Control[0]);
    }

    /**
     * Called by the listener for each accepted connection; returns a new handler bound to that
     * connection rather than this prototype.
     */
    @Override
    public LDAPListenerRequestHandler newInstance(final LDAPListenerClientConnection connection) throws LDAPException {
        return withConnection(connection);
    }

    /**
     * Static, so setFlag changes the behaviour of every handler instance at once, including ones
     * already serving connections.
     */
    private static int flag = 0;

    public static void setFlag(int flag) {
        LdapRequestHandler.flag = flag;
    }

    public static int getFlag() {
        return flag;
    }

    /**
     * Returns 18 while the flag is 0 and 0 otherwise; processBindRequest runs its checks only on a
     * non-zero value.
     */
    public static int getDefaultCode() {
        return getFlag() == 0 ? 18 : 0;
    }

    /**
     * Filled once in the static initializer; members index into it for log messages, diagnostic
     * messages and the logger name.
     */
    private static final String[] strings;

    // Decodes the string table and creates the logger
    static {
        // Builds the string table by walking a data string in chunks, each prefixed by a character
        // whose code gives the chunk's length. Each chunk's characters are XOR-transformed into
        // one table entry. A first pass uses one key, then a second data string is read with
        // another key. When the second pass ends, strings and LOGGER are assigned.
        String[] decoded = new String[95];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Runs before anything reads the flag, so the checks are enabled when the class finishes
        // loading.
        setFlag(0);
        char chunkLength = 'B';
        int position = -1;
        outer:
        while (true) {
            int key = 7;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                do {
                    int mask;
                    // The mask cycles through seven constants by character index, combined with
                    // the current pass key.
                    switch (index % 7) {
                        case 0:
                            mask = 88;
                            break;
                        case 1:
                            mask = 27;
                            break;
                        case 2:
                            mask = 10;
                            break;
                        case 3:
                            mask = 102;
                            break;
                        case 4:
                            mask = 39;
                            break;
                        case 5:
                            mask = 9;
                            break;
                        default:
                            mask = 101;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                } while (index < chars.length);
                // Interning means equal decoded values share one String instance.
                String value = new String(chars).intern();
                switch (phase) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        strings = decoded;
                        // The logger is created only after the whole table is decoded, because its
                        // name is one of the entries.
                        LOGGER = LoggerFactory.getLogger(strings[16]);
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        // End of the first data string: the loop switches to a second data string,
                        // a new first-chunk length and, below, the second key.
                        data = "";
                        dataLength = data.length();
                        chunkLength = '3';
                        position = -1;
                        break;
                }
                key = 108;
                position++;
                chunk = data.substring(position, position + chunkLength);
                phase = 0;
            }
        }
    }
}
