/*
 * Drives a RADIUS login through up to three rounds held in a PrimaryState: a first-factor password
 * check, a primary challenge, and a secondary challenge if the primary one stays inconclusive.
 * Each authenticate call reads state.mode and runs one round. It then either ends with APPROVED,
 * FAILED or TIMED_OUT, or advances the mode and returns INCONCLUSIVE with a reply message and the
 * session's hex name as state bytes. A gate can approve right after the password as a passthrough.
 * Failed or timed-out challenge outcomes are audited as FAILED, and challenge approvals as LOGIN.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthResult;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.appliance.Endpoint;
import com.zenmetor.ubiquitous.appliance.EventKind;
import com.zenmetor.ubiquitous.appliance.EventService;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.TwoPartMessage;
import com.zenmetor.ubiquitous.ldap.ByteSink;

import java.util.HexFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

final class RadiusPrimaryHandler extends RadiusChallengeAuthenticator<PrimaryState> {

    /**
     * Upper bound, in characters, for the number text plus the configured message; 253 is the
     * largest value a single RADIUS attribute carries. For a 20-character numberMessage, the
     * message is cut to 233 characters. If numberMessage exceeded 253, truncate would throw
     * IllegalArgumentException for the negative width.
     */
    private static final int MAX_SUFFIX_LENGTH = 253;
    /**
     * Candidates handed in this order to firstStrategy. Unlike SECONDARY_CHAIN, the primary chain
     * offers SMS, push, OTP and voice factors, while the secondary chain instead offers
     * ChallengeFactor.
     */
    private static final List<AuthStrategyProvider<?>> PRIMARY_CHAIN = List.of(PasswordFactor.PROVIDER, SmsFactor.PROVIDER, PushFactor.PROVIDER, OtpFactor.PROVIDER, VoiceFactor.PROVIDER, BackupCodeFactor.PROVIDER, NoOpResult.PROVIDER);
    private static final List<AuthStrategyProvider<?>> SECONDARY_CHAIN = List.of(PasswordFactor.PROVIDER, ChallengeFactor.PROVIDER, BackupCodeFactor.PROVIDER, NoOpResult.PROVIDER);

    private final TwoPartMessage challengeMessages;
    private final Authenticator firstFactor;
    private final ChallengePolicy gate;
    private final AuthenticatorBuilder clientBuilder;
    /**
     * Entries are picked by index as log patterns and String.format templates, so changing the
     * decoded order changes which text each branch uses.
     */
    private static final String[] STRINGS;

    // Decodes the log and message strings used by this handler.
    static {
        String[] strings = new String[18];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = ')';
        int offset = -1;
        int key = 96;
        boolean lastBlock = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 52;
                        break;
                    case 1:
                        mask = 113;
                        break;
                    case 2:
                        mask = 92;
                        break;
                    case 3:
                        mask = 101;
                        break;
                    case 4:
                        mask = 112;
                        break;
                    case 5:
                        mask = 69;
                        break;
                    default:
                        mask = 13;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            strings[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = ""
                    .length();
            chunkLength = 'C';
            offset = -1;
            key = 61;
            lastBlock = true;
        }
        STRINGS = strings;
    }

    RadiusPrimaryHandler(RadiusEndpoint endpoint, TwoPartMessage challengeMessages, Authenticator firstFactor, ChallengePolicy gate, AuthenticatorBuilder clientBuilder, SessionStore sessionStore, ByteSink random, EventService auditLog) {
        super(endpoint, STRINGS[5], firstFactor, sessionStore, random, auditLog);
        this.challengeMessages = challengeMessages;
        this.firstFactor = firstFactor;
        this.gate = gate;
        this.clientBuilder = clientBuilder;
    }

    @Override
    AuthResult authenticate(AuthRequest request, String username, String password, PrimaryState state) throws AuthenticationException {
        // A number challenge made in the password round is kept on the state and copied onto each
        // later request, so later rounds and the INCONCLUSIVE check below see it.
        if (state.numberChallenge != null) {
            request.setNumberChallenge(state.numberChallenge);
        }

        return switch (state.mode) {
            case PASSWORD -> {
                // Any outcome other than SUCCESS ends the session here with FAILED, and the mode
                // stays PASSWORD.
                if (firstFactor.authenticate(request, username, password) != AuthOutcome.SUCCESS) {
                    log.info(STRINGS[14], username);
                    auditLog.record(new Endpoint(EventKind.FAILED, username));
                    yield AuthResult.FAILED;
                }

                // An absent attribute is stored as null, which getAttribute turns back into an
                // empty Optional. The request's attribute list replaces the default empty list.
                state.setAttribute(request.getAttribute().orElse(null));
                state.setAttributes(request.getAttributes());

                // When the gate asks for no challenge, the password alone approves the login,
                // flagged as passthrough and audited as PASSTHROUGH rather than LOGIN.
                if (!gate.requiresChallenge(request, username)) {
                    log.info(STRINGS[3], username);
                    request.setPassthrough(true);
                    auditLog.record(new Endpoint(EventKind.PASSTHROUGH, username));
                    yield AuthResult.APPROVED;
                }
                // Set before the reply is built, so the next request carrying this state enters
                // the PRIMARY branch.
                state.mode = PrimaryMode.PRIMARY;

                String numberChallenge = generateNumberChallenge(username, clientBuilder.build());

                String replyMessage = challengeMessages.getPrimaryMessage();
                // A null number challenge sends the primary message as is. Otherwise STRINGS[13]
                // formats the number, and STRINGS[7] joins it with the message truncated to fit
                // MAX_SUFFIX_LENGTH.
                if (numberChallenge != null) {
                    state.numberChallenge = numberChallenge;
                    String numberMessage = STRINGS[13];
                    numberMessage = String.format(numberMessage, numberChallenge);
                    replyMessage = STRINGS[7];
                    replyMessage = String.format(replyMessage, numberMessage, StringUtils.truncate(challengeMessages.getPrimaryMessage(), MAX_SUFFIX_LENGTH - numberMessage.length()));
                }

                // The state's hex name becomes the raw state bytes sent back. HexFormat.parseHex
                // throws IllegalArgumentException on an odd length or a non-hex character.
                request.setState(HexFormat.of().parseHex(state.getName()));
                request.setReplyMessage(replyMessage);
                log.info(STRINGS[4], username);
                yield AuthResult.INCONCLUSIVE;
            }
            case PRIMARY -> {
                // A null strategy means none was chosen from PRIMARY_CHAIN for this response, so
                // the round fails.
                var strategy = firstStrategy(request, PRIMARY_CHAIN, password);
                if (strategy == null) {
                    log.info(STRINGS[9], username);
                    auditLog.record(new Endpoint(EventKind.FAILED, username));
                    yield AuthResult.FAILED;
                }

                var authResult = strategy.authenticate(request, clientBuilder.build());
                switch (authResult) {
                    case FAILED -> {
                        log.info(STRINGS[6], username);
                        auditLog.record(new Endpoint(EventKind.FAILED, username));
                        yield AuthResult.FAILED;
                    }
                    case TIMED_OUT -> {
                        log.info(STRINGS[15], username);
                        auditLog.record(new Endpoint(EventKind.FAILED, username));
                        yield AuthResult.TIMED_OUT;
                    }
                    case APPROVED -> {
                        log.info(STRINGS[11], username);
                        auditLog.record(new Endpoint(EventKind.LOGIN, username));
                        yield AuthResult.APPROVED;
                    }
                    case INCONCLUSIVE -> {
                        // An inconclusive primary result is the only path into a secondary round:
                        // the mode moves to SECONDARY, and the same state bytes go back with the
                        // secondary message.
                        state.mode = PrimaryMode.SECONDARY;

                        String replyMessage = challengeMessages.getSecondaryMessage();

                        // Reads the number from the request rather than the state, so whatever
                        // value the request holds after the strategy ran is shown. Formatting and
                        // truncation follow the password round's scheme.
                        if (request.getNumberChallenge().isPresent()) {
                            String numberMessage = STRINGS[2];
                            numberMessage = String.format(numberMessage, request.getNumberChallenge().get());
                            replyMessage = STRINGS[10];
                            replyMessage = String.format(replyMessage, numberMessage, StringUtils.truncate(challengeMessages.getSecondaryMessage(), MAX_SUFFIX_LENGTH - numberMessage.length()));
                        }
                        request.setState(HexFormat.of().parseHex(state.getName()));
                        request.setReplyMessage(replyMessage);
                        log.info(STRINGS[12], username);
                        yield AuthResult.INCONCLUSIVE;
                    }
                    default -> throw new IllegalStateException();
                }
            }
            case SECONDARY -> {
                var strategy = firstStrategy(request, SECONDARY_CHAIN, password);
                if (strategy == null) {
                    log.info(STRINGS[16], username);
                    auditLog.record(new Endpoint(EventKind.FAILED, username));
                    yield AuthResult.FAILED;
                }

                var authResult = strategy.authenticate(request, clientBuilder.build());
                switch (authResult) {
                    case FAILED -> {
                        log.info(STRINGS[0], username);
                        auditLog.record(new Endpoint(EventKind.FAILED, username));
                        yield AuthResult.FAILED;
                    }
                    case TIMED_OUT -> {
                        log.info(STRINGS[1], username);
                        auditLog.record(new Endpoint(EventKind.FAILED, username));
                        yield AuthResult.TIMED_OUT;
                    }
                    case APPROVED -> {
                        log.info(STRINGS[8], username);
                        auditLog.record(new Endpoint(EventKind.LOGIN, username));
                        yield AuthResult.APPROVED;
                    }
                    // There is no third round, so an inconclusive secondary result is logged and
                    // audited as a failure.
                    case INCONCLUSIVE -> {
                        log.info(STRINGS[17], username);
                        auditLog.record(new Endpoint(EventKind.FAILED, username));
                        yield AuthResult.FAILED;
                    }
                    default -> throw new IllegalStateException();
                }
            }
            default -> throw new IllegalStateException();
        };
    }

    @Override
    PrimaryState newSession(String hexState) {
        // The returned state's getName() is what the parseHex calls above read, so it must be
        // even-length hex.
        return new PrimaryState(hexState);
    }

}
