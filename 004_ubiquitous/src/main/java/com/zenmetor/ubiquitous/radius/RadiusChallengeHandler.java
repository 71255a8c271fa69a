package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthResult;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.appliance.Endpoint;
import com.zenmetor.ubiquitous.appliance.EventKind;
import com.zenmetor.ubiquitous.appliance.EventService;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.SingleMessage;
import com.zenmetor.ubiquitous.ldap.ByteSink;

import java.util.HexFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

final class RadiusChallengeHandler extends RadiusChallengeAuthenticator<ChallengeState> {

    private static final List<AuthStrategyProvider<?>> CHALLENGE_CHAIN = List.of(PasswordFactor.PROVIDER, SmsFactor.PROVIDER, OtpFactor.PROVIDER, VoiceFactor.PROVIDER, BackupCodeFactor.PROVIDER, NoOpResult.PROVIDER);

    private final SingleMessage challengeMessage;
    private final Authenticator firstFactor;
    private final ChallengePolicy gate;
    private final AuthenticatorBuilder clientBuilder;
    private static final String[] STRINGS;

    // Decodes the log and message strings used by this handler.
    static {
        String[] strings = new String[10];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\'';
        int offset = -1;
        int key = 24;
        boolean lastBlock = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 87;
                        break;
                    case 1:
                        mask = 18;
                        break;
                    case 2:
                        mask = 94;
                        break;
                    case 3:
                        mask = 89;
                        break;
                    case 4:
                        mask = 125;
                        break;
                    case 5:
                        mask = 65;
                        break;
                    default:
                        mask = 126;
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
            chunkLength = '\u0007';
            offset = -1;
            key = 97;
            lastBlock = true;
        }
        STRINGS = strings;
    }

    RadiusChallengeHandler(RadiusEndpoint endpoint, SingleMessage challengeMessage, Authenticator firstFactor, ChallengePolicy gate, AuthenticatorBuilder clientBuilder, SessionStore sessionStore, ByteSink random, EventService auditLog) {
        super(endpoint, STRINGS[2], firstFactor, sessionStore, random, auditLog);
        this.challengeMessage = challengeMessage;
        this.firstFactor = firstFactor;
        this.gate = gate;
        this.clientBuilder = clientBuilder;
    }

    @Override
    AuthResult authenticate(AuthRequest request, String username, String password, ChallengeState state) throws AuthenticationException {
        if (state.numberChallenge != null) {
            request.setNumberChallenge(state.numberChallenge);
        }

        return switch (state.mode) {
            case PASSWORD -> {
                if (firstFactor.authenticate(request, username, password) != AuthOutcome.SUCCESS) {
                    log.info(STRINGS[4], username);
                    auditLog.record(new Endpoint(EventKind.FAILED, username));
                    yield AuthResult.FAILED;
                }

                state.setAttribute(request.getAttribute().orElse(null));
                state.setAttributes(request.getAttributes());

                if (!gate.requiresChallenge(request, username)) {
                    log.info(STRINGS[5], username);
                    request.setPassthrough(true);
                    auditLog.record(new Endpoint(EventKind.PASSTHROUGH, username));
                    yield AuthResult.APPROVED;
                }
                state.mode = ChallengeMode.CHALLENGE;

                String numberChallenge = generateNumberChallenge(username, clientBuilder.build());

                String replyMessage = challengeMessage.getMessage();
                if (numberChallenge != null) {
                    state.numberChallenge = numberChallenge;
                    replyMessage = STRINGS[8];
                    replyMessage = String.format(replyMessage, numberChallenge, StringUtils.truncate(challengeMessage.getMessage(), 248));
                }

                request.setState(HexFormat.of().parseHex(state.getName()));
                request.setReplyMessage(replyMessage);
                log.info(STRINGS[7], username);
                yield AuthResult.INCONCLUSIVE;
            }
            case CHALLENGE -> {
                var strategy = firstStrategy(request, CHALLENGE_CHAIN, password);
                if (strategy == null) {
                    log.info(STRINGS[1], username);
                    auditLog.record(new Endpoint(EventKind.FAILED, username));
                    yield AuthResult.FAILED;
                }

                var authResult = strategy.authenticate(request, clientBuilder.build());
                switch (authResult) {
                    case FAILED -> {
                        log.info(STRINGS[3], username);
                        auditLog.record(new Endpoint(EventKind.FAILED, username));
                        yield AuthResult.FAILED;
                    }
                    case TIMED_OUT -> {
                        log.info(STRINGS[0], username);
                        auditLog.record(new Endpoint(EventKind.FAILED, username));
                        yield AuthResult.TIMED_OUT;
                    }
                    case APPROVED -> {
                        log.info(STRINGS[9], username);
                        auditLog.record(new Endpoint(EventKind.LOGIN, username));
                        yield AuthResult.APPROVED;
                    }
                    case INCONCLUSIVE -> {
                        log.info(STRINGS[6], username);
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
    ChallengeState newSession(String hexState) {
        return new ChallengeState(hexState);
    }

}
