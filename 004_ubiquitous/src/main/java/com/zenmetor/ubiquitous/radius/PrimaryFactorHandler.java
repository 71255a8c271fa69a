package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.config.AuthContext;
import com.zenmetor.ubiquitous.config.MessageSet;
import com.zenmetor.ubiquitous.core.AuthenticationException;
import com.zenmetor.ubiquitous.core.AuthDecision;
import com.zenmetor.ubiquitous.core.AuthenticationEventType;
import com.zenmetor.ubiquitous.core.RandomSource;
import com.zenmetor.ubiquitous.core.AuthRequest;
import com.zenmetor.ubiquitous.core.ClientRegistry;
import com.zenmetor.ubiquitous.core.AuthenticationEvent;

import java.util.HexFormat;
import java.util.List;

import org.aaa4j.radius.core.attribute.Attribute;
import org.apache.commons.lang3.StringUtils;

/**
 * Verifies the password, then challenges the user for a primary and a secondary factor
 */
final class PrimaryFactorHandler extends CachingAuthenticator<TwoStageEntry> {
    private static final int MAX_MESSAGE_LENGTH = 253;
    private static final List<AuthenticatorFactory<?>> PRIMARY_METHODS;
    private static final List<AuthenticatorFactory<?>> SECONDARY_METHODS;

    private final MessageSet messages2;
    private final Authenticator authenticator;
    private final PassthroughPolicy passthroughCheck;
    private final RadiusRequestFactory nonceSource;
    private static final String[] messages;

    static {
        String[] decoded = new String[18];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char partLength = ',';
        int position = -1;
        int key = 10;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + partLength).toCharArray();
            int index = 0;
            // each character is xored with the block key and a mask that rotates over seven values
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 81;
                        break;
                    case 1:
                        mask = 97;
                        break;
                    case 2:
                        mask = 77;
                        break;
                    case 3:
                        mask = 61;
                        break;
                    case 4:
                        mask = 75;
                        break;
                    case 5:
                        mask = 95;
                        break;
                    default:
                        mask = 65;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += partLength) < encodedLength) {
                partLength = encoded.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            encoded = "";
            encodedLength = ""
                    .length();
            partLength = '\u0005';
            position = -1;
            key = 122;
            lastBlock = true;
        }
        messages = decoded;
        PRIMARY_METHODS = List.of(PushMethod.FACTORY, OtpMethod.FACTORY, PasscodeMethod.FACTORY,
                HardwareTokenMethod.FACTORY, BypassCodeMethod.FACTORY, SmsMethod.FACTORY, EmailMethod.FACTORY);
        SECONDARY_METHODS = List.of(PushMethod.FACTORY, ApprovalMethod.FACTORY, SmsMethod.FACTORY,
                EmailMethod.FACTORY);
    }

    PrimaryFactorHandler(final AuthContext ctx, final MessageSet messageSet, final Authenticator authenticator,
            final PassthroughPolicy passthroughCheck,
            final RadiusRequestFactory nonceSource, final CacheStore cache, final RandomSource random,
            final ClientRegistry clients) {
        super(ctx, messages[8], authenticator, cache, random, clients);
        this.messages2 = messageSet;
        this.authenticator = authenticator;
        this.passthroughCheck = passthroughCheck;
        this.nonceSource = nonceSource;
    }

    @Override
    AuthDecision authenticate(final AuthRequest req, final String username, final String password,
            final TwoStageEntry stateMachine)
            throws AuthenticationException {
        if (stateMachine.numberMatch != null) req.setNumberMatch(stateMachine.numberMatch);
        switch (stateMachine.state.ordinal()) {
            case 0:
                // perform first part of authentication
                if (authenticator.authenticate(req, username, password) != AuthResult.SUCCESS) {
                    log.info(messages[17], username);
                    events.publish(new AuthenticationEvent(AuthenticationEventType.FAILED, username));
                    return AuthDecision.FAILED;
                }
                stateMachine.store((Attribute) req.getAttribute().orElse(null));
                stateMachine.store(req.getData());
                // see if the user is passed through without a challenge
                if (!passthroughCheck.requiresChallenge(req, username)) {
                    log.info(messages[1], username);
                    req.setPassthrough(true);
                    events.publish(new AuthenticationEvent(AuthenticationEventType.PASSTHROUGH, username));
                    return AuthDecision.APPROVED;
                }
                stateMachine.state = TwoStageState.PRIMARY;
                // otherwise, this is the primary challenge, send it
                final String nm = numberMatchChallenge(username, nonceSource.buildRequest());
                // compose the message with the number match
                String msg = messages2.primaryPrompt();
                if (nm != null) {
                    stateMachine.numberMatch = nm;
                    msg = String.format(messages[16], nm);
                    msg = String.format(messages[6], msg, StringUtils.truncate(messages2.primaryPrompt(),
                                                                              MAX_MESSAGE_LENGTH - msg.length()));
                }
                req.setState(HexFormat.of().parseHex(stateMachine.getStateHex()));
                req.setReplyMessage(msg);
                log.info(messages[3], username);
                return AuthDecision.INCONCLUSIVE;
            case 1:
                // verify the response to the primary challenge
                RadiusCallback rc = resolveFirst(req, PRIMARY_METHODS, password);
                if (rc == null) {
                    log.info(messages[4], username);
                    events.publish(new AuthenticationEvent(AuthenticationEventType.FAILED, username));
                    return AuthDecision.FAILED;
                }
                AuthDecision result = rc.verify(req, nonceSource.buildRequest());
                switch (result) {
                    case APPROVED: {
                        log.info(messages[9], username);
                        events.publish(new AuthenticationEvent(AuthenticationEventType.LOGIN, username));
                        return AuthDecision.APPROVED;
                    }
                    case TIMED_OUT: {
                        log.info(messages[5], username);
                        events.publish(new AuthenticationEvent(AuthenticationEventType.FAILED, username));
                        return AuthDecision.TIMED_OUT;
                    }
                    case FAILED: {
                        log.info(messages[15], username);
                        events.publish(new AuthenticationEvent(AuthenticationEventType.FAILED, username));
                        return AuthDecision.FAILED;
                    }
                    case INCONCLUSIVE: {
                        stateMachine.state = TwoStageState.SECONDARY;
                        // compose the message with the number match
                        msg = messages2.secondaryPrompt();
                        if (req.getNumberMatch().isPresent()) {
                            String nm2 = String.format(messages[7], req.getNumberMatch().get());
                            msg = String.format(messages[12], nm2, StringUtils.truncate(messages2.secondaryPrompt(),
                                                                                       MAX_MESSAGE_LENGTH - nm2.length()));
                        }
                        req.setState(HexFormat.of().parseHex(stateMachine.getStateHex()));
                        req.setReplyMessage(msg);
                        log.info(messages[0], username);
                        return AuthDecision.INCONCLUSIVE;
                    }
                    default:{ throw new IllegalStateException(); }
                }
            case 2:
                // verify the response to the secondary challenge
                rc = resolveFirst(req, SECONDARY_METHODS, password);
                if (rc == null) {
                    log.info(messages[14], username);
                    events.publish(new AuthenticationEvent(AuthenticationEventType.FAILED, username));
                    return AuthDecision.FAILED;
                }
                result = rc.verify(req, nonceSource.buildRequest());
                switch (result) {
                    case APPROVED: {
                        log.info(messages[13], username);
                        events.publish(new AuthenticationEvent(AuthenticationEventType.LOGIN, username));
                        return AuthDecision.APPROVED;
                    }
                    case TIMED_OUT: {
                        log.info(messages[10], username);
                        events.publish(new AuthenticationEvent(AuthenticationEventType.FAILED, username));
                        return AuthDecision.TIMED_OUT;
                    }
                    case FAILED: {
                        log.info(messages[2], username);
                        events.publish(new AuthenticationEvent(AuthenticationEventType.FAILED, username));
                        return AuthDecision.FAILED;
                    }
                    case INCONCLUSIVE: {
                        log.info(messages[11], username);
                        events.publish(new AuthenticationEvent(AuthenticationEventType.FAILED, username));
                        return AuthDecision.FAILED;
                    }
                    default: { throw new IllegalStateException(); }
                }
        }
        throw new IllegalStateException();
    }

	@Override
    TwoStageEntry createEntry(String name) {
        return new TwoStageEntry(name);
    }
}
