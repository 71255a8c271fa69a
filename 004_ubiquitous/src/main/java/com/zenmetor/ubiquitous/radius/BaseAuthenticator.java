package com.zenmetor.ubiquitous.radius;

import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.client.LoginTCClient;
import com.zenmetor.ubiquitous.config.AuthContext;
import com.zenmetor.ubiquitous.config.RadiusAttributeEntry;
import com.zenmetor.ubiquitous.config.RequestDetails;
import com.zenmetor.ubiquitous.auth.AuthDecision;
import com.zenmetor.ubiquitous.auth.AuthRequest;
import com.zenmetor.ubiquitous.auth.AuthenticationEvent;
import com.zenmetor.ubiquitous.auth.AuthenticationEventType;
import com.zenmetor.ubiquitous.auth.AuthenticationException;
import com.zenmetor.ubiquitous.auth.Authenticator;
import com.zenmetor.ubiquitous.auth.ClientRegistry;
import com.zenmetor.ubiquitous.auth.RandomSource;
import com.zenmetor.ubiquitous.util.RandomUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.aaa4j.radius.core.attribute.Attribute;
import org.aaa4j.radius.core.dictionary.Dictionaries;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusAttributeFactory;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusDictionary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseAuthenticator implements Authenticator {

    private static final String[] STRINGS = decodeStrings();

    protected static final Logger log = LoggerFactory.getLogger(STRINGS[8]);
    protected static final Dictionary dictionary = Dictionaries.of(new StandardDictionary(), new FreeRadiusDictionary());
    protected static final FreeRadiusAttributeFactory attributeFactory = new FreeRadiusAttributeFactory(dictionary);

    protected final AuthContext session;
    protected final RandomSource settings;
    protected final ClientRegistry events;

    private final UserVerifier verifier;
    private final String userName;

    BaseAuthenticator(AuthContext session, String userName, UserVerifier verifier, RandomSource randomSource, ClientRegistry events) {
        this.session = session;
        this.userName = userName;
        this.verifier = verifier;
        this.settings = randomSource;
        this.events = events;
    }

    private static String stripDomain(String userName) {
        if (userName.contains("")) {
            return userName.substring(0, userName.indexOf(""));
        } else if (userName.contains("")) {
            return userName.substring(userName.lastIndexOf("") + 1);
        } else {
            return userName;
        }
    }

    protected static RadiusCallback resolveFirst(AuthRequest request, List<AuthenticatorFactory<?>> authenticatorFactories, String userName) {
        RadiusCallback authenticator;
        Iterator<AuthenticatorFactory<?>> iterator = authenticatorFactories.iterator();
        while (iterator.hasNext()) {
            authenticator = iterator.next().create(request, userName);
            if (authenticator != null) {
                return authenticator;
            }
        }
        return null;
    }

    protected String numberMatchChallenge(String userName, LoginTCClient loginTC) throws AuthenticationException {
        try {
            if (!loginTC.getUserPolicySettings(userName).numberMatchingEnabled) {
                return null;
            }
            return String.format(STRINGS[10], RandomUtil.nextInt(settings, 100));
        } catch (LoginTCApplicationClientException | InterruptedException ex) {
            throw new AuthenticationException(ex);
        }
    }

    @Override
    public final AuthDecision authenticate(AuthRequest request, String attemptedUserName, String userAgent) throws AuthenticationException {
        try {
            RequestDetails details = session.getRequestDetails();
            if (details.hasDomain()) {
                attemptedUserName = stripDomain(attemptedUserName);
                log.debug(STRINGS[3], attemptedUserName);
                request.setUserName(attemptedUserName);
            }
            details = session.getRequestDetails();
            String requestedUserName = details.getUserName();
            if (attemptedUserName.equalsIgnoreCase(requestedUserName)) {
                log.debug(STRINGS[2], requestedUserName);
                switch (verifier.check(request, requestedUserName, userAgent)) {
                    case MATCH:
                        log.debug(STRINGS[4], requestedUserName);
                        return AuthDecision.APPROVED;
                    case MISMATCH:
                        log.warn(STRINGS[1], requestedUserName);
                        return AuthDecision.FAILED;
                    case INCONCLUSIVE:
                        log.debug(STRINGS[9], requestedUserName);
                        return AuthDecision.INCONCLUSIVE;
                    default:
                        throw new MatchException(null, null);
                }
            } else {

                if (request.getChallenge().isPresent()) {
                    log.info(STRINGS[0], attemptedUserName, userName, request.getChallenge().get(), session.getClientId());
                } else {
                    log.info(STRINGS[11], attemptedUserName, userName, session.getClientId());
                }
                AuthDecision decision = verify(request, attemptedUserName, userAgent);

                if (decision == AuthDecision.APPROVED) {
                    List<Attribute> attributes = new ArrayList<>();
                    for (RadiusAttributeEntry entry : session.getRequestDetails().getAttributes()) {
                        try {
                            Attribute attribute = attributeFactory.build(entry.getName(), entry.getValue());
                            if (attribute == null) {
                                log.warn(STRINGS[7], entry.getName());
                            } else {
                                log.debug(STRINGS[6], entry.getName(), entry.getValue());
                                attributes.add(attribute);
                            }
                        } catch (FreeRadiusAttributeFactory.ValueFormatException ex) {
                            log.warn(String.format(STRINGS[5], entry.getName(), entry.getValue()), ex);
                        }
                    }
                    request.setReplyAttributes(attributes);
                }

                return decision;
            }
        } catch (AuthenticationException ex) {
            events.publish(new AuthenticationEvent(AuthenticationEventType.FAILED, request.getRequestId()));
            throw ex;
        }
    }

    abstract AuthDecision verify(AuthRequest request, String userName, String userAgent) throws AuthenticationException;

    private static String[] decodeStrings() {
        String[] strings = new String[12];
        int[] mask = {58, 121, 68, 83, 85, 127, 75};
        int count = decodeBlock("", 'W', 72, mask, strings, 0);
        decodeBlock("", '\u0004', 5, mask, strings, count);
        return strings;
    }

    /**
     * Decodes the length-prefixed, XOR-masked segments of {@code blob} into {@code target},
     * starting at index {@code count}, and returns the next free index.
     */
    static int decodeBlock(String blob, int firstLength, int key, int[] mask, String[] target, int count) {
        int segmentLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            char[] chars = blob.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                chars[index] ^= key ^ mask[index % 7];
                index++;
            } while (index < chars.length);
            target[count++] = new String(chars).intern();
            position += segmentLength;
            if (position >= blob.length()) {
                return count;
            }
            segmentLength = blob.charAt(position);
        }
    }

}
