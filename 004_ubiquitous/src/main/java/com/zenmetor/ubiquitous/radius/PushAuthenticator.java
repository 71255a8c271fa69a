/*
 * Decides one login by first factor, then an optional push-style challenge. decide records an
 * attempt and picks a strategy from a static provider list. It then runs the first factor, with
 * the request's passcode if present, and stops early on an inconclusive or failed result. If the
 * gate requires no challenge it approves as passthrough. Otherwise it runs the chosen strategy
 * against a freshly built client and maps the outcome to an AuthResult, with a matching audit
 * event. The string table and both provider lists are filled once in static initializers.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthResult;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.appliance.Endpoint;
import com.zenmetor.ubiquitous.appliance.EventKind;
import com.zenmetor.ubiquitous.appliance.EventService;
import com.zenmetor.ubiquitous.config.BaseEndpoint;
import com.zenmetor.ubiquitous.ldap.ByteSink;

import java.util.List;

final class PushAuthenticator extends AbstractAuthenticator {
    private static final List<AuthStrategyProvider<?>> primaryChecks;
    /**
     * Holds the same first-factor object passed to the superclass, whose own field is private and
     * so not visible here.
     */
    private final Authenticator firstFactor;
    private final ChallengePolicy gate;
    private final AuthenticatorBuilder clientBuilder;
    private static final List<AuthStrategyProvider<?>> allChecks;
    private static final String[] STRINGS;

    // Decodes the packed string table chunk by chunk.
    static {
        // Fills the nine-entry STRINGS table in two passes over packed data, XOR-masking each
        // chunk with the pass key and a seven-step mask; the constructor reads STRINGS[6] as the
        // provider name it hands to the superclass.
        final String[] table = new String[9];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '3';
        int offset = -1;
        int key = 115;
        boolean lastBlock = false;
        while (true) {
            offset++;
            final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                final int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 65;
                        break;
                    case 1:
                        mask = 100;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 20;
                        break;
                    case 4:
                        mask = 42;
                        break;
                    case 5:
                        mask = 127;
                        break;
                    default:
                        mask = 81;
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
            chunkLength = '<';
            offset = -1;
            key = 85;
            lastBlock = true;
        }
        STRINGS = table;
    }

    PushAuthenticator(BaseEndpoint settings, Authenticator firstFactor, ChallengePolicy gate,
            AuthenticatorBuilder clientBuilder, ByteSink random,
            EventService auditLog) {
        super(settings, STRINGS[6], firstFactor, random, auditLog);

        this.firstFactor = firstFactor;
        this.gate = gate;
        this.clientBuilder = clientBuilder;
    }

    @Override
    AuthResult decide(AuthRequest request, String user, String password)
            throws AuthenticationException {
        final String[] table = StringTables.getStringTable();
        // Every call records an attempt before any check, so each LOGIN, FAILED or PASSTHROUGH
        // event below follows an ATTEMPT event.
        auditLog.record(new Endpoint(EventKind.ATTEMPT, user));

        // The strategy is chosen from the raw password, not the passcode; the first provider that
        // returns a non-null strategy wins, so list order sets priority.
        AuthStrategy strategy = firstStrategy(request,
                firstFactor.usePrimaryChecksOnly() ? primaryChecks
                        : allChecks,
                password);
        // Only when no string table is returned is a missing strategy replaced by NoOpResult.
        if (table == null) {
            if (strategy == null) {
                log.trace(STRINGS[1]);
                strategy = new NoOpResult();
            }
        }
        // A passcode on the request, if present, replaces the password for the first factor only.
        final String firstFactorPassword = request
                .getPasscode().orElse(password);

        final AuthOutcome firstFactorOutcome = firstFactor.authenticate(request, user, firstFactorPassword);
        // The outcome ordinal is mapped through ResultMaps; mapped value 1 ends with INCONCLUSIVE,
        // 2 with FAILED plus an audit event, and any other value goes on to the second factor.
        switch (ResultMaps.outcomeOrdinals[firstFactorOutcome
                .ordinal()]) {
            case 1: {
                log.debug(STRINGS[8], user);

                return AuthResult.INCONCLUSIVE;
            }
            case 2: {
                log.info(STRINGS[0], user);

                auditLog.record(new Endpoint(EventKind.FAILED, user));

                return AuthResult.FAILED;
            }
        }
        // When the gate asks for no challenge, the first factor alone approves the user and the
        // request is marked as passthrough.
        if (!gate.requiresChallenge(request, user)) {
            log.info(STRINGS[2], user);

            request.setPassthrough(true);

            auditLog.record(new Endpoint(EventKind.PASSTHROUGH, user));

            return AuthResult.APPROVED;
        }
        // A new client is built for each challenged request.
        final AuthResult result = strategy.authenticate(request, clientBuilder.build());
        // Mapped value 1 leaves the switch to return APPROVED after a LOGIN event; 2 and 4 give
        // FAILED, 3 gives TIMED_OUT, each recorded as a FAILED event; any other mapped value
        // throws.
        switch (ResultMaps.resultOrdinals[result
                .ordinal()]) {
            case 1: {
                log.info(STRINGS[5], user);

                auditLog.record(new Endpoint(EventKind.LOGIN, user));
                break;
            }
            case 2: {
                log.info(STRINGS[7], user);

                auditLog.record(new Endpoint(EventKind.FAILED, user));

                return AuthResult.FAILED;
            }
            case 3: {
                log.info(STRINGS[3], user);

                auditLog.record(new Endpoint(EventKind.FAILED, user));

                return AuthResult.TIMED_OUT;
            }
            case 4: {
                log.info(STRINGS[4], user);

                auditLog.record(new Endpoint(EventKind.FAILED, user));

                return AuthResult.FAILED;
            }
            default: {
                throw new IllegalStateException();
            }
        }
        return AuthResult.APPROVED;
    }

    static {
        // Used when the first factor asks for primary checks only; it holds just the primary
        // provider of each of the five families.
        primaryChecks = List.of(PushStrategies.primary,
                OtpStrategies
                        .primary,
                PasscodeStrategies.primary, TokenStrategies.primary,
                ChallengeStrategies.primary);

        // Holds each family's primary provider followed by its secondary, so a primary match in a
        // family is tried before that family's secondary.
        allChecks = List.of(PushStrategies.primary,
                PushStrategies.secondary,
                OtpStrategies.primary,
                OtpStrategies.secondary,
                PasscodeStrategies.primary,
                PasscodeStrategies.secondary, TokenStrategies.primary,
                TokenStrategies.secondary, ChallengeStrategies.primary,
                ChallengeStrategies.secondary);
    }
}
