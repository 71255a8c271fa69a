package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.api.AuditLog;
import com.zenmetor.ubiquitous.api.AuthEvent;
import com.zenmetor.ubiquitous.api.AuthEventType;
import com.zenmetor.ubiquitous.api.AuthFlag;
import com.zenmetor.ubiquitous.api.AuthRequest;
import com.zenmetor.ubiquitous.api.AuthResult;
import com.zenmetor.ubiquitous.api.AuthenticationException;
import com.zenmetor.ubiquitous.api.Authenticator;
import com.zenmetor.ubiquitous.api.RequestHandler;
import com.zenmetor.ubiquitous.config.Settings;
import com.zenmetor.ubiquitous.config.UserSession;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractAuthenticator implements Authenticator {
    protected static final Logger log;
    protected final Settings settings;
    protected final RequestHandler handler;
    protected final AuditLog auditLog;
    private final String provider;
    private final CredentialChecker checker;
    private static final String[] STRINGS;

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

    AbstractAuthenticator(Settings settings, String provider, CredentialChecker checker, RequestHandler handler,
            AuditLog auditLog) {
        this.settings = settings;
        this.provider = provider;
        this.checker = checker;
        this.handler = handler;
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

    protected static AuthStrategy firstResult(AuthRequest request, List<AuthStrategyProvider<?>> checks, String entered) {
        for (final AuthStrategyProvider<?> builder : checks) {
            final AuthStrategy auth = builder.create(request, entered);
            if (auth != null) {
                return auth;
            }
        }
        return null;
    }

    @Override
    public final AuthResult authenticate(AuthRequest request, String username, String password)
            throws AuthenticationException {
        final String[] table = StringTables.getStringTable();
        try {
            String user = username;
            UserSession profile = settings.getUserSession();
            if (table == null) {
                if (profile.isDomainStripping()) {
                    user = stripDomain(username);
                    log.debug(STRINGS[4], user);
                    request.setUsername(user);
                }
                profile = settings.getUserSession();
            }
            final String genuine = profile.getBypassUser();
            if (user.equalsIgnoreCase(genuine)) {
                return forced(request, genuine, password);
            }
            if (request.getFlag().isPresent() && request.getFlag().get().equals(AuthFlag.PRIMARY_BIND)) {
                return alternative(request, user, password, STRINGS[0], STRINGS[2]);
            }
            if (request.getFlag().isPresent() && request.getFlag().get().equals(AuthFlag.EXEMPT_USER_DN)) {
                return alternative(request, user, password, STRINGS[9], STRINGS[6]);
            }
            if (request.getContext().isPresent()) {
                log.info(STRINGS[7], user, provider, request.getContext().get(), settings.getName());
            } else {
                log.info(STRINGS[5], user, provider, settings.getName());
            }
            return decide(request, user, password);
        } catch (AuthenticationException ex) {
            auditLog.record(new AuthEvent(AuthEventType.FAILED, request.getUsername()));
            throw ex;
        }
    }

    private AuthResult forced(AuthRequest request, String genuine, String password)
            throws AuthenticationException {
        log.debug(STRINGS[8], genuine);
        return generator(request, genuine, password);
    }

    private AuthResult generator(AuthRequest request, String genuine, String password)
            throws AuthenticationException {
        final AuthOutcome combination = checker.check(request, genuine, password);
        switch (combination) {
            case SUCCESS: {
                log.debug(STRINGS[11], genuine);
                return AuthResult.APPROVED;
            }
            case INCONCLUSIVE: {
                log.debug(STRINGS[3], genuine);
                return AuthResult.INCONCLUSIVE;
            }
            case FAILURE: {
                log.warn(STRINGS[10], genuine);
                break;
            }
        }
        return AuthResult.FAILED;
    }

    private AuthResult alternative(AuthRequest request, String user, String password, String message,
            String inconclusiveMessage) throws AuthenticationException {
        log.info(message, user, settings.getName());
        final AuthOutcome outcome = checker.check(request, user, password);
        switch (outcome) {
            case SUCCESS: {
                auditLog.record(new AuthEvent(AuthEventType.LOGIN, user));
                return AuthResult.APPROVED;
            }
            case INCONCLUSIVE: {
                log.debug(inconclusiveMessage, user);
                break;
            }
            case FAILURE: {
                auditLog.record(new AuthEvent(AuthEventType.FAILED, user));
                return AuthResult.FAILED;
            }
        }
        return AuthResult.INCONCLUSIVE;
    }

    abstract AuthResult decide(AuthRequest request, String user, String password)
            throws AuthenticationException;
}
