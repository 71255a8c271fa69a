/*
 * Decides how to answer a RADIUS packet from a configured client. findClientConfig picks the first
 * endpoint whose client ranges contain the sender's IPv4 address. authenticate enforces the
 * Message-Authenticator and Proxy-State rules and stores any client settings it learns from the
 * packet. It then builds an AuthRequest from the packet's attributes, checks a configured address
 * attribute against an allow list and the block list, and passes the request to an authenticator.
 * The AuthResult becomes an Access-Accept, Access-Reject or Access-Challenge, while a null return
 * drops the packet with no reply. Subclasses share the injected stores, clock, event service and
 * authenticator factory through protected fields.
 */
package com.zenmetor.ubiquitous.radius2;

import com.zenmetor.ubiquitous.ldap.AuthenticatorFactory;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.RadiusClient2;
import com.zenmetor.ubiquitous.config.RateLimitConfig;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.appliance.AuthResult;
import com.zenmetor.ubiquitous.appliance.EventKind;
import com.zenmetor.ubiquitous.ldap.TokenStore;
import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.appliance.EventService;
import com.zenmetor.ubiquitous.appliance.Endpoint;
import com.zenmetor.ubiquitous.ldap.Lease;
import com.zenmetor.ubiquitous.ldap.TimeProvider;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.aaa4j.radius.core.attribute.Attribute;
import org.aaa4j.radius.core.attribute.AttributeType;
import org.aaa4j.radius.core.attribute.Ipv4AddrData;
import org.aaa4j.radius.core.attribute.Ipv6AddrData;
import org.aaa4j.radius.core.attribute.StringData;
import org.aaa4j.radius.core.attribute.TextData;
import org.aaa4j.radius.core.attribute.attributes.CallingStationId;
import org.aaa4j.radius.core.attribute.attributes.EapMessage;
import org.aaa4j.radius.core.attribute.attributes.MessageAuthenticator;
import org.aaa4j.radius.core.attribute.attributes.ProxyState;
import org.aaa4j.radius.core.attribute.attributes.ReplyMessage;
import org.aaa4j.radius.core.attribute.attributes.State;
import org.aaa4j.radius.core.attribute.attributes.UserName;
import org.aaa4j.radius.core.attribute.attributes.UserPassword;
import org.aaa4j.radius.core.dictionary.AttributeDefinition;
import org.aaa4j.radius.core.dictionary.Dictionaries;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;
import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.core.packet.packets.AccessAccept;
import org.aaa4j.radius.core.packet.packets.AccessChallenge;
import org.aaa4j.radius.core.packet.packets.AccessReject;
import org.aaa4j.radius.core.packet.packets.AccessRequest;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusDictionary;
import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base for RADIUS request handling; the static string table _s supplies every log
 * message, the logger name and the suffixes appended to address ranges.
 */
abstract class RadiusAccessHandler {

    /**
     * Filled once by the static initializer below. Callers look entries up by index, so reordering
     * the decoded chunks changes which message each log call prints.
     */
    private static final String[] _s;
    static {
        // decode the string table: each source is a sequence of chunks, every chunk after the first
        // prefixed by its length, xored with a per-source key and a 7-entry mask
        final String[] decoded = new String[43];
        // Next free slot in decoded; it carries across both passes, so the second source's chunks
        // are stored after the first source's.
        int count = 0;
        final String[] sources = {"", ""};
        // Only the first chunk of each source has its length given here; each later chunk's length
        // is read from the character just before it.
        final int[] firstLengths = {55, 30};
        final int[] keys = {87, 69};
        final int[] mask = {105, 22, 52, 86, 97, 54, 117};
        for (int pass = 0; pass < sources.length; pass++) {
            final String source = sources[pass];
            int chunkLength = firstLengths[pass];
            int offset = 0;
            while (true) {
                // Each chunk is copied out and then xored in place, leaving the source string
                // unchanged.
                final char[] chars = source.substring(offset, offset + chunkLength).toCharArray();
                int index = 0;
                do {
                    // The key for character index i is keys[pass] xored with mask[i % 7], so the
                    // mask repeats every seven characters; for example index 8 uses mask[1], since
                    // 8 % 7 = 1.
                    chars[index] ^= (char) (keys[pass] ^ mask[index % 7]);
                    index++;
                } while (index < chars.length);
                // Interning makes equal decoded strings share one instance.
                decoded[count++] = new String(chars).intern();
                offset += chunkLength;
                // Stops once the offset reaches or passes the end of the source; otherwise the
                // next character is a length prefix.
                if (offset >= source.length()) {
                    break;
                }
                // The prefix is one char, so its code value is the length of the next chunk, and
                // offset is moved past it before that chunk is read.
                chunkLength = source.charAt(offset);
                offset++;
            }
        }
        // Published only after every pass has finished decoding.
        _s = decoded;
    }

    protected static final Logger log = LoggerFactory.getLogger(_s[22]);
    /**
     * Combined standard and FreeRADIUS definitions, used to turn configured attribute names into
     * attribute types for the header-user and address-attribute lookups.
     */
    protected static final Dictionary dictionary = Dictionaries.of(new StandardDictionary(), new FreeRadiusDictionary());
    /**
     * These types are left out of the generic request attributes handed to the authenticator;
     * Proxy-State is passed separately through setProxyStateAttributes.
     */
    protected static final Set<AttributeType> reservedTypes = Set.of(UserName.TYPE, UserPassword.TYPE, ProxyState.TYPE,
            MessageAuthenticator.TYPE);

    /**
     * Read at the start of every authenticate call, and written back when client settings are
     * learned from a request.
     */
    protected final ConfigurationStore configProvider;
    protected final TimeProvider clock;
    protected final EventService eventLog;
    protected final AuthenticatorFactory authenticators;
    /**
     * Holds leases keyed by endpoint and client IP; a lease found for an address makes
     * authenticate reject that request before authentication.
     */
    protected final TokenStore blockList;

    RadiusAccessHandler(final ConfigurationStore configProvider, final TimeProvider clock, final EventService eventLog,
            final AuthenticatorFactory authenticators, final TokenStore blockList) {
        this.configProvider = configProvider;
        this.clock = clock;
        this.eventLog = eventLog;
        this.authenticators = authenticators;
        this.blockList = blockList;
    }

    /**
     * Returns the first endpoint, in configured order, with a client range that matches the
     * address, or null when none match. An IPv6 sender never matches, because every range test
     * fails for it.
     */
    protected static RadiusEndpoint findClientConfig(final InetAddress address, final UbiquitousConfig serverConfig) {
        return serverConfig.getRadiusEndpoints().stream()
            .filter(config ->
                    config.getClient().getClients().stream()
                        .anyMatch(range -> {
                            final String resolvedRange = range.contains("") ? range : range + _s[13];
                            final SubnetUtils subnet = new SubnetUtils(resolvedRange);
                            // Inclusive host count makes the network and broadcast addresses count
                            // as in range, so a single-host /32 range matches its own address.
                            subnet.setInclusiveHostCount(true);
                            try {
                                // SubnetUtils accepts only dotted IPv4 text and throws
                                // IllegalArgumentException for anything else, which the catch
                                // turns into a non-match.
                                return subnet.getInfo().isInRange(address.getHostAddress());
                            } catch (final IllegalArgumentException e) {
                                // not an IPv4 address (an IPv6 one, say), so in no range
                                return false;
                            }
                        }))
            .findFirst().orElse(null);
    }

    /**
     * Returns null to drop the packet silently, or the response packet to send. details and
     * authRequest are declared before the try so the catch block can use them, and either may
     * still be null there.
     */
    protected Packet authenticate(final InetSocketAddress clientAddress, final Packet request,
            final RadiusEndpoint clientConfig) {

        final InetAddress inetAddress = clientAddress.getAddress();
        RadiusClient2 details = null;
        AuthRequest authRequest = null;

        try {
            // This configuration snapshot is used for both the learned-settings update and the
            // authenticator lookup.
            final UbiquitousConfig currentConfig = configProvider.getConfig();
            // If getConfig throws, details stays null, so the catch block checks details before
            // reading from it.
            details = clientConfig.getClient();

            // Message-Authenticator and Proxy-State requirements configured for the client
            final Optional<Boolean> useMessageAuthAttr = clientConfig.getClient().getRequireMessageAuthenticator();
            final Optional<Boolean> useProxyStateAttr = clientConfig.getClient().getLimitProxyState();

            // A client explicitly requiring Message-Authenticator drops any packet without one.
            // Otherwise the Proxy-State rule applies: for example, with limitProxyState true, a
            // packet carrying Proxy-State but no Message-Authenticator returns null.
            if (useMessageAuthAttr.isPresent() && useMessageAuthAttr.get()) {
                if (request.getAttribute(MessageAuthenticator.class).isEmpty()) {
                    log.warn(_s[30], request.getCode(), request.getReceivedFields().getIdentifier(), inetAddress.getHostAddress());
                    return null;
                }
            }
            else if (useProxyStateAttr.isPresent() && useProxyStateAttr.get()
                    && request.getAttribute(ProxyState.class).isPresent()
                    && request.getAttribute(MessageAuthenticator.class).isEmpty()) {
                log.warn(_s[12], request.getCode(), request.getReceivedFields().getIdentifier(), inetAddress.getHostAddress());
                return null;
            }

            // These checks run before the packet type check, so a packet of any type can be
            // dropped by them; a packet that passes them but is not an Access-Request is also
            // dropped.
            if(!(request instanceof AccessRequest)) {
                log.warn(_s[28], request.getCode(), request.getReceivedFields().getIdentifier(), inetAddress.getHostAddress());
                return null;
            }
            else {

                log.debug(_s[24], inetAddress.getHostAddress(),
                        request.getReceivedFields().getIdentifier());

                // settings that are not configured are derived from this request and stored
                // (Message-Authenticator is only stored once a request has carried it)
                if(useMessageAuthAttr.isEmpty() || (useProxyStateAttr.isEmpty())) {
                    // learnedDetails starts from the stored client and collects only what will be
                    // persisted, while details reflects this request for the reply.
                    RadiusClient2 learnedDetails = clientConfig.getClient();
                    boolean learned = false;
                    if(useMessageAuthAttr.isEmpty()) {
                        final boolean requireMessageAuthenticator = request.getAttribute(MessageAuthenticator.class).isPresent();
                        // When Message-Authenticator is absent, details gets false for this
                        // request only. The stored setting stays empty, so a later request that
                        // carries the attribute can still turn the requirement on.
                        details = details.withRequireMessageAuthenticator(requireMessageAuthenticator);
                        if (requireMessageAuthenticator) {
                            learnedDetails = learnedDetails.withRequireMessageAuthenticator(true);
                            learned = true;
                        }
                        log.debug(_s[6], (requireMessageAuthenticator ? _s[19] : _s[27]));
                    }
                    if(useProxyStateAttr.isEmpty()) {
                        final boolean requireProxyState = request.getAttribute(ProxyState.class).isPresent();
                        // The Proxy-State setting is stored in either case, as the opposite of its
                        // presence; for example, a packet carrying Proxy-State stores
                        // limitProxyState=false.
                        details = details.withLimitProxyState(!requireProxyState);
                        learnedDetails = learnedDetails.withLimitProxyState(!requireProxyState);
                        learned = true;
                        log.debug(_s[38], (requireProxyState ? _s[4] : _s[31]));
                    }
                    if (learned) {
                        // The endpoint is replaced in the snapshot and persisted before
                        // authentication, so a learned setting stays even if this request is later
                        // rejected. If setConfig throws, the request ends up in the catch block.
                        final UbiquitousConfig updatedConfig = currentConfig.withEndpoint(clientConfig.withClient(learnedDetails));
                        log.debug(_s[17], clientConfig.getName());
                        configProvider.setConfig(updatedConfig);
                    }
                }

                // Map username to authentication and authorization request parameter
                final Optional<UserName> usernameAttribute = request.getAttribute(UserName.class);
                final Optional<UserPassword> passwordAttribute = request.getAttribute(UserPassword.class);

                String username;
                String password;

                // A request with no User-Name is rejected at once; no authentication is attempted
                // and the block list is not consulted.
                if (usernameAttribute.isEmpty()) {
                    log.warn(_s[9]);
                    List<Attribute<?>> failedAttributes = new ArrayList<>();
                    if(details.getSendMessageAuthenticator()) {
                        log.debug(_s[10]);
                        failedAttributes.add(new MessageAuthenticator());
                    }
                    return new AccessReject(failedAttributes);
                }
                else {
                    username = usernameAttribute.get().getData().getValue();

                    // An empty user name is rejected the same way as a missing one.
                    if(username.isEmpty()) {
                        log.warn(_s[7]);
                        List<Attribute<?>> failedAttributes = new ArrayList<>();
                        if(details.getSendMessageAuthenticator()) {
                            log.debug(_s[32]);
                            failedAttributes.add(new MessageAuthenticator());
                        }
                        return new AccessReject(failedAttributes);
                    }
                    else username = usernameAttribute.get().getData().getValue();
                }

                // A missing password becomes an empty string. This is the condition checked below
                // when unauthenticated sign-in is allowed.
                if (passwordAttribute.isEmpty()) {
                    log.warn(_s[26]);
                    password = "";
                }
                else
                    password = new String(passwordAttribute.get().getData().getValue(), StandardCharsets.UTF_8);

                if(password.isEmpty()) {
                    log.warn(_s[11]);
                }

                log.info(_s[15], username, inetAddress.getHostAddress());

                // The AuthRequest carries values taken from the packet to the authenticator, and
                // is read back afterwards for reply, accept, session, proxied and challenge
                // values.
                authRequest = new AuthRequest(clientConfig);
                authRequest.setUsername(username);
                // Set to the same value as the username here.
                authRequest.setOriginalUsername(username);
                authRequest.setClientAddress(inetAddress.getHostAddress());

                // handle EAP message and challenge state
                final Optional<EapMessage> eapMessageAttribute = request.getAttribute(EapMessage.class);
                if(eapMessageAttribute.isPresent()) {
                    log.debug(_s[16]);
                    authRequest.setEap(true);
                    final byte[] eapMessage = eapMessageAttribute.get().getData().getData();
                    // Check if the EAP message type is "Identity"
                    if (eapMessage.length >= 5 && eapMessage[4] == 0x01) {
                        authRequest.setEapIdentity(true);
                    }
                }

                final Optional<State> stateAttribute = request.getAttribute(State.class);
                if(stateAttribute.isPresent()) {
                    // The raw State bytes are passed to the authenticator unchanged; the hex form
                    // is only for trace logging.
                    final byte[] state = stateAttribute.get().getData().getValue();
                    log.trace(_s[41], HexFormat.of().formatHex(state));
                    authRequest.setState(state);
                }

                // log calling-station-id
                final Optional<CallingStationId> callingStationIdAttribute = request.getAttribute(CallingStationId.class);
                if(callingStationIdAttribute.isPresent()) {
                    log.info(_s[39], callingStationIdAttribute.get().getData().getValue());
                }

                // handle header user attribute check
                final String headerUserAttrName = clientConfig.getHeaderSettings().getUserAttributeName();
                if(headerUserAttrName != null) {
                    final AttributeDefinition attributeDefinition = dictionary.getAttributeDefinition(headerUserAttrName);
                    if(attributeDefinition != null) {
                        final Optional<Attribute<?>> headerUserAttr = request.getAttributes().stream()
                                .filter(a -> a.getType().equals(attributeDefinition.getIdentifier()))
                                .findFirst();
                        if(headerUserAttr.isPresent()) {
                            // Only text and IP address data yield a value; an attribute of any
                            // other data type is logged and ignored.
                            final Optional<String> headerUserAttrValue = getAttributeText(headerUserAttr.get());
                            if (headerUserAttrValue.isPresent()) {
                                log.debug(_s[2], headerUserAttrName, headerUserAttrValue.get());
                                authRequest.setHeaderUser(headerUserAttrValue.get());
                            }
                            else {
                                log.warn(_s[18], attributeDefinition.getName());
                            }
                        }
                    }
                }

                // handle address header check
                final RateLimitConfig addressAttributePolicy = clientConfig.getClient().getRateLimit().isPresent() ? clientConfig.getClient().getRateLimit().get() : null;
                if(addressAttributePolicy != null) {
                    // The attribute name is recorded even when the dictionary cannot resolve it.
                    authRequest.setAddressAttributeName(addressAttributePolicy.getAttributeName());
                    final AttributeDefinition attributeDefinition = dictionary.getAttributeDefinition(addressAttributePolicy.getAttributeName());
                    if(attributeDefinition != null) {
                        final Optional<Attribute<?>> ipAttr = request.getAttributes().stream()
                                .filter(a -> a.getType().equals(attributeDefinition.getIdentifier()))
                                .findFirst();
                        if(ipAttr.isPresent()) {
                            final Optional<String> ipAttrValue = getAttributeText(ipAttr.get());
                            if(ipAttrValue.isPresent()) {

                                final String clientIp = ipAttrValue.get();
                                log.debug(_s[35], attributeDefinition.getName(), clientIp);
                                authRequest.setClientIp(clientIp);

                                // check client ip allow list
                                if (addressAttributePolicy.getAllowList() != null &&
                                        addressAttributePolicy.getAllowList().stream().anyMatch(range -> {
                                            final String resolvedRange = range.contains("") ? range : range + _s[20];
                                            final SubnetUtils subnet = new SubnetUtils(resolvedRange);
                                            subnet.setInclusiveHostCount(true);
                                            try {
                                                return subnet.getInfo().isInRange(clientIp);
                                            } catch (final IllegalArgumentException e) {
                                                // not an IPv4 address (an IPv6 one, say), so in no range
                                                return false;
                                            }
                                        })) {

                                    authRequest.setAllowListed(true);
                                    log.warn(_s[0], clientIp);
                                }
                                else {
                                    authRequest.setAllowListed(false);
                                    // An existing lease for this endpoint and address blocks the
                                    // request. The lease is stored again, the remaining time is
                                    // logged, an IP block event is recorded, and the request is
                                    // rejected before any authentication.
                                    final Optional<Lease> blockedIp = blockList
                                            .findLease(clientConfig, clientIp);
                                    if (blockedIp.isPresent()) {

                                        final Lease ipBlockRecord = blockedIp.get();
                                        blockList.storeLease(clientConfig, clientIp);

                                        // Time from now until the lease expires; a lease expiring
                                        // 90 seconds from now logs 90, and an already expired one
                                        // logs a negative number.
                                        final Duration duration = Duration.between(clock.now(), ipBlockRecord.expiresAt());

                                        log.warn(_s[29], clientIp,
                                                ipBlockRecord.retry().attempts(),
                                                ipBlockRecord.retry().window().toSeconds(),
                                                duration.toSeconds());

                                        // handle authentication ip block event
                                        eventLog.record(new Endpoint(EventKind.IP_ADDRESS_BLOCK, clientIp));

                                        List<Attribute<?>> failedAttributes = new ArrayList<>();
                                        if(details.getSendMessageAuthenticator()) {
                                            log.debug(_s[32]);
                                            failedAttributes.add(new MessageAuthenticator());
                                        }
                                        return new AccessReject(failedAttributes);
                                    }
                                    else {
                                        // determine if unauthenticated sign-in is allowed
                                        if ((addressAttributePolicy.isUnauthenticatedSigninAllowed()) && (password.isEmpty())) {
                                            authRequest.setUnauthenticatedSignin(true);
                                        }
                                    }
                                }
                            }
                            else {
                                log.warn(_s[23], attributeDefinition.getName());
                            }
                        }
                    }
                }

                // add non-core attributes to request
                authRequest.setRequestAttributes(request.getAttributes().stream()
                        .filter(a -> !RadiusAccessHandler.reservedTypes.contains(a.getType()))
                        .toList());

                // add ProxyState attributes to request
                authRequest.setProxyStateAttributes(request.getAttributes().stream()
                        .filter(a -> ProxyState.TYPE.equals(a.getType()))
                        .toList());

                // The authenticator is chosen from the config snapshot and endpoint; it receives
                // the AuthRequest and may fill in the reply values read below.
                final AuthResult response = authenticators.getAuthenticator(currentConfig, clientConfig).authenticate(authRequest, username, password);

                // if failed, record the failure for IP address blocking
                if(response == AuthResult.FAILED) {
                    // A failure reaches the block list only when the authenticator reported both a
                    // tracked user and a tracked address. Exempt requests, and requests with
                    // tracking disabled, skip the call.
                    if (authRequest.getTrackedUser().isPresent() && authRequest.getTrackedAddress().isPresent()) {
                        log.debug(_s[25], authRequest.getTrackedAddress()
                                .get(), authRequest.getTrackedUser().get());
                        final boolean enableUnauthenticatedSignin = clientConfig.getClient().getRateLimit().orElseThrow().isUnauthenticatedSigninAllowed();
                        final boolean exemptFromTracking = authRequest.isExemptFromTracking() || authRequest.isTrackingDisabled();
                        if (exemptFromTracking) {
                            log.warn(_s[8]);
                        }
                        else {
                            blockList.deleteLease(clientConfig, authRequest.getTrackedAddress().get());
                        }
                    }
                    else log.debug(_s[33], authRequest.getTrackedUser().orElse(_s[5]));
                }

                // TIMED_OUT is answered like FAILED. In every reply the Message-Authenticator,
                // when configured, is added first, ahead of the authenticator's attributes.
                switch(response) {
                    case TIMED_OUT:
                    case FAILED:
                        log.debug(_s[1]);
                        List<Attribute<?>> failedAttributes = new ArrayList<>();
                        if(details.getSendMessageAuthenticator()) {
                            log.debug(_s[32]);
                            failedAttributes.add(new MessageAuthenticator());
                        }
                        // A reject carries the authenticator's reply and proxied attributes, but
                        // no session or accept attributes.
                        failedAttributes.addAll(authRequest.getReplyAttributes());
                        failedAttributes.addAll(authRequest.getProxiedAttributes());
                        return new AccessReject(failedAttributes);
                    case APPROVED:
                        log.debug(_s[3]);
                        final List<Attribute<?>> grantedAttributes = new ArrayList<>();
                        if(details.getSendMessageAuthenticator()) {
                            log.debug(_s[32]);
                            grantedAttributes.add(new MessageAuthenticator());
                        }
                        // An accept carries, in order, the session attribute, then the accept,
                        // reply and proxied attributes.
                        if(authRequest.getSessionAttribute().isPresent())
                            grantedAttributes.add(authRequest.getSessionAttribute().get());
                        grantedAttributes.addAll(authRequest.getAcceptAttributes());
                        grantedAttributes.addAll(authRequest.getReplyAttributes());
                        grantedAttributes.addAll(authRequest.getProxiedAttributes());
                        return new AccessAccept(grantedAttributes);
                    case INCONCLUSIVE:
                        log.debug(_s[14]);
                        List<Attribute<?>> challengeAttributes = new ArrayList<>();
                        if(details.getSendMessageAuthenticator()) {
                            log.debug(_s[32]);
                            challengeAttributes.add(new MessageAuthenticator());
                        }
                        if(authRequest.getSessionAttribute().isPresent())
                            challengeAttributes.add(authRequest.getSessionAttribute().get());
                        challengeAttributes.addAll(authRequest.getAcceptAttributes());
                        challengeAttributes.addAll(authRequest.getReplyAttributes());
                        // The challenge state is sent as a State attribute, which the client
                        // returns on its next request; that request reaches the setState call
                        // above.
                        if(authRequest.getChallengeState().isPresent())
                            challengeAttributes.add(new State(new StringData(authRequest.getChallengeState().get())));
                        if(authRequest.getChallengeMessage().isPresent())
                            challengeAttributes.add(new ReplyMessage(new TextData(authRequest.getChallengeMessage().get())));
                        challengeAttributes.addAll(authRequest.getProxiedAttributes());
                        return new AccessChallenge(challengeAttributes);
                    default:
                        // An unhandled AuthResult throws IllegalStateException, which the catch
                        // clause below does not cover, so it propagates to the caller.
                        throw new IllegalStateException();
                }
            }
        }
        catch (AuthenticationException | ConfigurationException e) {
            // Mirrors the failure tracking above, but reads the rate limit from details and the
            // endpoint from authRequest.getClientConfig().
            log.error(_s[36], e);
            if (authRequest != null && authRequest.getTrackedUser().isPresent()) {
                if (authRequest.getTrackedAddress().isPresent()) {
                    log.debug(_s[34], authRequest.getTrackedAddress()
                            .get(), authRequest.getTrackedUser().get());
                    final boolean enableUnauthenticatedSignin = details.getRateLimit().orElseThrow().isUnauthenticatedSigninAllowed();
                    final boolean exemptFromTracking = authRequest.isExemptFromTracking() || authRequest.isTrackingDisabled();
                    if (exemptFromTracking) {
                        log.warn(_s[42]);
                    }
                    else {
                        blockList.deleteLease(authRequest.getClientConfig(), authRequest.getTrackedAddress().get());
                    }
                } else log.debug(_s[40], authRequest.getTrackedUser().orElse(_s[21]));
            } else log.debug(_s[40], _s[21]);

            log.debug(_s[37]);
            final List<Attribute<?>> failedAttributes = new ArrayList<>();
            // details is null here when getConfig threw, and authRequest is null when the
            // exception came before it was built.
            if (details != null && details.getSendMessageAuthenticator()) {
                log.debug(_s[32]);
                failedAttributes.add(new MessageAuthenticator());
            }
            if (authRequest != null) failedAttributes.addAll(authRequest.getReplyAttributes());
            // Proxy-State is copied from the original packet rather than from authRequest, because
            // authRequest may not exist at this point.
            failedAttributes.addAll(request.getAttributes().stream()
                    .filter(a -> ProxyState.TYPE.equals(a.getType()))
                    .toList());
            return new AccessReject(failedAttributes);
        }
    }

    /**
     * The pattern switch returns text data unchanged and IPv4 or IPv6 data as textual host
     * addresses. Any other data type gives an empty result, which callers log as an unreadable
     * attribute.
     */
    protected Optional<String> getAttributeText(final Attribute<?> a) {
        return switch(a.getData()) {
            case TextData td -> Optional.of(td.getValue());
            case Ipv4AddrData ipd -> Optional.of(ipd.getValue().getHostAddress());
            case Ipv6AddrData ipd -> Optional.of(ipd.getValue().getHostAddress());
            default -> Optional.empty();
        };
    }
}
