package com.zenmetor.ubiquitous.radius;

import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthResult;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.appliance.Authenticator2;
import com.zenmetor.ubiquitous.appliance.BindType;
import com.zenmetor.ubiquitous.appliance.Endpoint;
import com.zenmetor.ubiquitous.appliance.EventKind;
import com.zenmetor.ubiquitous.appliance.EventService;
import com.zenmetor.ubiquitous.config.BaseEndpoint;
import com.zenmetor.ubiquitous.config.KeyValue;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.UserSession;
import com.zenmetor.ubiquitous.crypto.RandomIntGenerator;
import com.zenmetor.ubiquitous.ldap.ByteSink;

import java.util.ArrayList;
import java.util.List;

import org.aaa4j.radius.core.attribute.Attribute;
import org.aaa4j.radius.core.dictionary.Dictionaries;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusAttributeFactory;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusDictionary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractAuthenticator implements Authenticator2 {
    protected static final Logger log;
    protected static final Dictionary dictionary = Dictionaries.of(new StandardDictionary(), new FreeRadiusDictionary());
    protected static final FreeRadiusAttributeFactory attributeFactory = new FreeRadiusAttributeFactory(dictionary);
    protected final BaseEndpoint settings;
    protected final ByteSink random;
    protected final EventService auditLog;
    private final String provider;
    private final Authenticator firstFactor;
    private static final String[] STRINGS;
    private static final String[] BASE_STRINGS = decodeStrings();

    // Decodes the packed string table chunk by chunk.
    static {
        final String[] table = new String[12];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = 'C';
        int offset = -1;
        int key = 101;
        boolean lastBlock = false;
        while (true) {
            offset++;
            final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                final int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 25;
                        break;
                    case 1:
                        mask = 17;
                        break;
                    case 2:
                        mask = 119;
                        break;
                    case 3:
                        mask = 57;
                        break;
                    case 4:
                        mask = 74;
                        break;
                    case 5:
                        mask = 29;
                        break;
                    default:
                        mask = 126;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            table[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '(';
            offset = -1;
            key = 17;
            lastBlock = true;
        }
        STRINGS = table;
        log = LoggerFactory.getLogger(STRINGS[1]);
    }

    AbstractAuthenticator(BaseEndpoint settings, String provider, Authenticator firstFactor, ByteSink random,
            EventService auditLog) {
        this.settings = settings;
        this.provider = provider;
        this.firstFactor = firstFactor;
        this.random = random;
        this.auditLog = auditLog;
    }

    private static String stripDomain(String user) {
        final String[] table = StringTables.getStringTable();
        boolean check = user.contains("");
        if (table == null) {
            if (check) {
                return user.substring(0, user.indexOf(""));
            }
            check = user.contains("");
        }
        if (check) {
            return user.substring(user.lastIndexOf("") + 1);
        }
        return user;
    }

    protected static AuthStrategy firstStrategy(AuthRequest request, List<AuthStrategyProvider<?>> checks, String entered) {
        for (final AuthStrategyProvider<?> strategyProvider : checks) {
            final AuthStrategy strategy = strategyProvider.create(request, entered);
            if (strategy != null) {
                return strategy;
            }
        }
        return null;
    }

    protected String generateNumberChallenge(String userName, LoginTCApplicationClient loginTC) throws AuthenticationException {
        try {
            if (!loginTC.getUserPolicySettings(userName).numberMatchingEnabled) {
                return null;
            }
            return String.format(BASE_STRINGS[10], RandomIntGenerator.nextInt(random, 100));
        } catch (LoginTCApplicationClientException | InterruptedException ex) {
            throw new AuthenticationException(ex);
        }
    }

    @Override
    public final AuthResult authenticate(AuthRequest request, String username, String password)
            throws AuthenticationException {
        final String[] table = StringTables.getStringTable();
        try {
            String user = username;
            UserSession profile = settings.getClient();
            if (table == null) {
                if (profile.getNormalizeUsernames()) {
                    user = stripDomain(username);
                    log.debug(STRINGS[4], user);
                    request.setUsername(user);
                }
                profile = settings.getClient();
            }
            final String bypassUser = profile.getMonitoringUser();
            if (user.equalsIgnoreCase(bypassUser)) {
                return authenticateBypassUser(request, bypassUser, password);
            }
            if (request.getFlag().isPresent() && request.getFlag().get().equals(BindType.PRIMARY_BIND)) {
                return authenticateFirstFactorOnly(request, user, password, STRINGS[0], STRINGS[2]);
            }
            if (request.getFlag().isPresent() && request.getFlag().get().equals(BindType.EXEMPT_USER_DN)) {
                return authenticateFirstFactorOnly(request, user, password, STRINGS[9], STRINGS[6]);
            }
            if (request.getContext().isPresent()) {
                log.info(STRINGS[7], user, provider, request.getContext().get(), settings.getName());
            } else {
                log.info(STRINGS[5], user, provider, settings.getName());
            }
            final AuthResult decision = decide(request, user, password);
            if (decision == AuthResult.APPROVED && settings instanceof RadiusEndpoint endpoint) {
                List<Attribute<?>> attributes = new ArrayList<>();
                for (KeyValue entry : endpoint.getClient().getAttributes()) {
                    try {
                        Attribute<?> attribute = attributeFactory.build(entry.getName(), entry.getValue());
                        if (attribute == null) {
                            log.warn(BASE_STRINGS[7], entry.getName());
                        } else {
                            log.debug(BASE_STRINGS[6], entry.getName(), entry.getValue());
                            attributes.add(attribute);
                        }
                    } catch (FreeRadiusAttributeFactory.ValueFormatException ex) {
                        log.warn(String.format(BASE_STRINGS[5], entry.getName(), entry.getValue()), ex);
                    }
                }
                request.setAttributes(attributes);
            }
            return decision;
        } catch (AuthenticationException ex) {
            auditLog.record(new Endpoint(EventKind.FAILED, request.getUsername()));
            throw ex;
        }
    }

    private AuthResult authenticateBypassUser(AuthRequest request, String bypassUser, String password)
            throws AuthenticationException {
        log.debug(STRINGS[8], bypassUser);
        return checkBypassUser(request, bypassUser, password);
    }

    private AuthResult checkBypassUser(AuthRequest request, String bypassUser, String password)
            throws AuthenticationException {
        final AuthOutcome outcome = firstFactor.authenticate(request, bypassUser, password);
        switch (outcome) {
            case SUCCESS: {
                log.debug(STRINGS[11], bypassUser);
                return AuthResult.APPROVED;
            }
            case INCONCLUSIVE: {
                log.debug(STRINGS[3], bypassUser);
                return AuthResult.INCONCLUSIVE;
            }
            case FAILURE: {
                log.warn(STRINGS[10], bypassUser);
                break;
            }
        }
        return AuthResult.FAILED;
    }

    private AuthResult authenticateFirstFactorOnly(AuthRequest request, String user, String password, String message,
            String inconclusiveMessage) throws AuthenticationException {
        log.info(message, user, settings.getName());
        final AuthOutcome outcome = firstFactor.authenticate(request, user, password);
        switch (outcome) {
            case SUCCESS: {
                auditLog.record(new Endpoint(EventKind.LOGIN, user));
                return AuthResult.APPROVED;
            }
            case INCONCLUSIVE: {
                log.debug(inconclusiveMessage, user);
                break;
            }
            case FAILURE: {
                auditLog.record(new Endpoint(EventKind.FAILED, user));
                return AuthResult.FAILED;
            }
        }
        return AuthResult.INCONCLUSIVE;
    }

    abstract AuthResult decide(AuthRequest request, String user, String password)
            throws AuthenticationException;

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
