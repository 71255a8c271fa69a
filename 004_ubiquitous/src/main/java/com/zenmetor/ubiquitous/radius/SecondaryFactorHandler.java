/*
 * Runs a two-round RADIUS exchange: on the first request it checks the password through the
 * injected Authenticator, then either approves at once when the passthrough policy requires no
 * challenge, or replies with a challenge that carries a state value and an optional number-match
 * code. On the follow-up request it asks resolveFirst to pick a method from PRIMARY_METHODS for
 * the reply, and that method's verify result becomes the final decision. The ChallengeEntry passed
 * in as stateMachine keeps the state, the stored attribute and data, and the number match between
 * rounds. Each outcome is logged with the username and most are also published as an
 * authentication event.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.config.AuthContext;
import com.zenmetor.ubiquitous.config.ChallengeMessages;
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

final class SecondaryFactorHandler extends CachingAuthenticator<ChallengeEntry> {
    /**
     * The order of these factories is the order resolveFirst receives them in.
     */
    private static final List<AuthenticatorFactory<?>> PRIMARY_METHODS;

    private final ChallengeMessages messages3;
    private final Authenticator authenticator;
    private final PassthroughPolicy passthroughCheck;
    private final RadiusRequestFactory nonceSource;
    /**
     * Filled once by the static block; entries are used as log formats with the username, and
     * entry 9 goes to the base constructor.
     */
    private static final String[] messages;

    static {
        // count rises by one per decoded block, so more than ten blocks would run past this array.
        String[] decoded = new String[10];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        // Holds the first block's length as a char; each later length is the char read right after
        // the previous block.
        char partLength = '<';
        int position = -1;
        int key = 102;
        boolean lastBlock = false;
        // Trace: position starts at -1, so the first block is substring(0, L); position then
        // becomes L, the next length is read at L, and the increment starts that block at L+1.
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + partLength).toCharArray();
            int index = 0;
            // each character is xored with the block key and a mask that rotates over seven values
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 104;
                        break;
                    case 1:
                        mask = 71;
                        break;
                    case 2:
                        mask = 74;
                        break;
                    case 3:
                        mask = 49;
                        break;
                    case 4:
                        mask = 75;
                        break;
                    case 5:
                        mask = 48;
                        break;
                    default:
                        mask = 57;
                        break;
                }
                // Applying the same key and mask a second time restores the original char, since
                // xor undoes itself.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += partLength) < encodedLength) {
                partLength = encoded.charAt(position);
                continue;
            }
            // After the first string runs out, one more string is decoded with its own first
            // length and key; lastBlock makes the end of that string stop the loop.
            if (lastBlock) {
                break;
            }
            encoded = "";
            encodedLength = ""
                    .length();
            partLength = '/';
            position = -1;
            key = 85;
            lastBlock = true;
        }
        messages = decoded;
        PRIMARY_METHODS = List.of(PushMethod.FACTORY, OtpMethod.FACTORY, HardwareTokenMethod.FACTORY,
                BypassCodeMethod.FACTORY, SmsMethod.FACTORY, EmailMethod.FACTORY);
    }

    SecondaryFactorHandler(final AuthContext ctx, final ChallengeMessages messageSet, final Authenticator authenticator,
            final PassthroughPolicy passthroughCheck,
            final RadiusRequestFactory nonceSource, final CacheStore cache, final RandomSource random,
            final ClientRegistry clients) {
        super(ctx, messages[9], authenticator, cache, random, clients);
        this.messages3 = messageSet;
        this.authenticator = authenticator;
        this.passthroughCheck = passthroughCheck;
        this.nonceSource = nonceSource;
    }

    @Override
    AuthDecision authenticate(final AuthRequest req, final String username, final String password,
            final ChallengeEntry stateMachine)
            throws AuthenticationException {
        // Puts the number match saved in the first round back on the request, so verification in
        // case 1 can see it.
        if (stateMachine.numberMatch != null) req.setNumberMatch(stateMachine.numberMatch);
        // Branches on the enum's ordinal, so reordering the state constants changes which branch
        // runs.
        switch (stateMachine.state.ordinal()) {
            case 0:
                // perform first part of authentication
                if (authenticator.authenticate(req, username, password) != AuthResult.SUCCESS) {
                    log.info(messages[5], username);
                    events.publish(new AuthenticationEvent(AuthenticationEventType.FAILED, username));
                    return AuthDecision.FAILED;
                }
                // The attribute is stored as null when the request has none.
                stateMachine.store((Attribute) req.getAttribute().orElse(null));
                stateMachine.store(req.getData());
                // see if the user is passed through without a challenge
                if (!passthroughCheck.requiresChallenge(req, username)) {
                    log.info(messages[2], username);
                    req.setPassthrough(true);
                    events.publish(new AuthenticationEvent(AuthenticationEventType.PASSTHROUGH, username));
                    return AuthDecision.APPROVED;
                }
                // Set before replying so that the next request for this entry takes case 1.
                stateMachine.state = ChallengeState.CHALLENGE;
                // otherwise, this is the challenge, send it
                final String nm = numberMatchChallenge(username, nonceSource.buildRequest());
                // compose the message with the number match
                String msg = messages3.prompt();
                // A null nm means no number match: the reply is the plain prompt.
                if (nm != null) {
                    stateMachine.numberMatch = nm;
                    // The prompt is cut to 248 characters before formatting; a 300-character
                    // prompt keeps only its first 248.
                    msg = String.format(messages[7], nm, StringUtils.truncate(messages3.prompt(), 248));
                }
                // The entry's state hex is turned into bytes for the reply's state, e.g. "0a1f"
                // becomes the two bytes 0x0a and 0x1f.
                req.setState(HexFormat.of().parseHex(stateMachine.getStateHex()));
                req.setReplyMessage(msg);
                log.info(messages[4], username);
                return AuthDecision.INCONCLUSIVE;
            case 1:
                // verify the challenge response
                RadiusCallback rc = resolveFirst(req, PRIMARY_METHODS, password);
                // No method matched the reply, so the request fails without any verify call.
                if (rc == null) {
                    log.info(messages[1], username);
                    events.publish(new AuthenticationEvent(AuthenticationEventType.FAILED, username));
                    return AuthDecision.FAILED;
                }
                final AuthDecision result = rc.verify(req, nonceSource.buildRequest());
                switch (result) {
                    case APPROVED: {
                        log.info(messages[8], username);
                        events.publish(new AuthenticationEvent(AuthenticationEventType.LOGIN, username));
                        return AuthDecision.APPROVED;
                    }
                    case FAILED: {
                        log.info(messages[0], username);
                        events.publish(new AuthenticationEvent(AuthenticationEventType.FAILED, username));
                        return AuthDecision.FAILED;
                    }
                    case TIMED_OUT: {
                        log.info(messages[3], username);
                        events.publish(new AuthenticationEvent(AuthenticationEventType.FAILED, username));
                        return AuthDecision.TIMED_OUT;
                    }
                    // Only one challenge round exists, so a verify result that asks for more is
                    // turned into a failure.
                    case INCONCLUSIVE: {
                        log.info(messages[6], username);
                        events.publish(new AuthenticationEvent(AuthenticationEventType.FAILED, username));
                        return AuthDecision.FAILED;
                    }
                    default: { throw new IllegalStateException(); }
                }
        }
        // Reached only when the state's ordinal is neither 0 nor 1.
        throw new IllegalStateException();
    }

	/**
	 * Gives the caching base class a fresh entry for the given name.
	 */
	@Override
    ChallengeEntry createEntry(String name) {
        return new ChallengeEntry(name);
    }
}
