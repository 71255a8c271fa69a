/*
 * Issues and checks HMAC-SHA256 signed JWT session cookies. newSessionCookie signs a token that
 * carries a user claim and the current epoch second, using the secret from SecretsService. getUser
 * finds the cookie on a request and verifies the signature with the same secret. It accepts the
 * token only while its timestamp plus sessionTimeout is still after the clock's now.
 * newExpiredSessionCookie gives a cookie with max age 0 that clears the session. Cookie and claim
 * names come from a static string table that is filled once when the class is initialised.
 */
package com.zenmetor.ubiquitous.a.c;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.zenmetor.ubiquitous.ldap.TimeProvider;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.NewCookie;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

public final class SessionsHelper {

    // Maximum age of a session token before it is no longer accepted.
    public static final Duration sessionTimeout = Duration.ofMinutes(60);

    /**
     * The only source of "now", used both to stamp new tokens and to judge their expiry.
     */
    private final TimeProvider clock;
    private final SecretsService secrets;

    /**
     * Both dependencies are required, so a null argument fails here with NullPointerException
     * rather than on first use.
     */
    public SessionsHelper(TimeProvider clock, SecretsService secrets) {
        this.clock = Objects.requireNonNull(clock);
        this.secrets = Objects.requireNonNull(secrets);
    }

    /**
     * With no cookie of the session name this returns empty; otherwise it hands the cookie to the
     * overload below.
     */
    public Optional<SessionUser> getUser(ContainerRequestContext reqContext) {
        if (!reqContext.getCookies().containsKey(cookieName)) {
            return Optional.empty();
        }
        Cookie cookie = reqContext.getCookies().get(cookieName);
        return getUser(cookie);
    }

    /**
     * A null cookie, a missing user claim or a missing timestamp claim gives empty, and so does
     * any signature or format failure from the verifier, which is caught.
     */
    public Optional<SessionUser> getUser(Cookie cookie) {
        try {
            // The verifier is rebuilt on every call from the secret returned at that moment, so if
            // that secret changes, tokens signed with the earlier one stop verifying.
            var verifier = JWT.require(Algorithm.HMAC256(secrets.getSessionTokenSecret()))
                .build();
            if (cookie != null) {
                var jwt = verifier.verify(cookie.getValue());
                var userClaim = jwt.getClaim(decodedStrings[2]);
                var timestampClaim = jwt.getClaim(decodedStrings[1]);
                if (userClaim.asString() != null && timestampClaim.asLong() != null) {
                    // Example: a timestamp of 1000 with the 60-minute timeout is accepted while
                    // now is before 4600 seconds; at exactly 4600 isAfter is false and the session
                    // counts as expired.
                    var time = Instant.ofEpochSecond(timestampClaim.asLong()); 
                    if (time.plus(sessionTimeout).isAfter(clock.now())){
                        return Optional.of(new SessionUser(userClaim.asString(), time));
                    }
                }
            }
        } catch (JWTVerificationException e) {
        }
        return Optional.empty();
    }

    /**
     * The cookie is HttpOnly and not Secure, with an empty path argument and the default max age,
     * so no explicit lifetime is set.
     */
    public NewCookie newSessionCookie(String user) {
        var jwt = JWT.create()
            .withClaim(userClaimName, user)
            .withClaim(timestampClaimName, clock.now().getEpochSecond())
            .sign(Algorithm.HMAC256(secrets.getSessionTokenSecret()));

        return new NewCookie(decodedStrings[5], jwt, "", null, null, NewCookie.DEFAULT_MAX_AGE, false, true);
    }

    /**
     * A max age of 0 tells the browser to drop the cookie at once; the path and flags are the same
     * as those in newSessionCookie.
     */
    public NewCookie newExpiredSessionCookie() {
        return new NewCookie(cookieName, null, "", null, null, 0, false, true);
    }

    /**
     * The caller's array is stored by reference and shared by all instances, so later writes to it
     * show through getFlowFlags.
     */
    public static void setFlowFlags(int[] flags) {
        flowFlags = flags;
    }

    public static int[] getFlowFlags() {
        return flowFlags;
    }

    /**
     * The verified user name and the issue instant read from the token.
     */
    public record SessionUser(String user, Instant timestamp) {
    }

    private static final String[] decodedStrings;
    private static final String cookieName, userClaimName, timestampClaimName;
    private static int[] flowFlags;

    static {
        // There are six slots: the first call fills from index 0 and returns the next free index,
        // and the second call continues from there.
        var arrayOfString = new String[6];
        setFlowFlags(new int[4]);
        var count = decodeBlock("", 4, 117, arrayOfString, 0);
        decodeBlock("", 9, 81, arrayOfString, count);
        decodedStrings = arrayOfString;
        var arrayOfString1 = decodedStrings;
        // These aliases pick fixed entries of the table, so their indices must stay in step with
        // the order in which decodeBlock fills it.
        userClaimName = arrayOfString1[0];
        timestampClaimName = arrayOfString1[4];
        cookieName = arrayOfString1[3];
    }

    // Decodes a block of length-prefixed, XOR-encoded strings into target, starting at index count.
    private static int decodeBlock(String encoded, int firstLength, int seed, String[] target, int count) {
        var length = encoded.length();
        var segmentLength = firstLength;
        var position = -1;
        while (true) {
            // This steps past the length character before each segment; the starting value of -1
            // makes the first segment begin at 0.
            position++;
            var chars = encoded.substring(position, position + segmentLength).toCharArray();
            var index = 0;
            do {
                int key;
                // Each char is XORed with seed combined with a key that cycles every 7 positions;
                // applying the same step again restores the input.
                switch (index % 7) {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 69;
                        break;
                    case 2:
                        key = 34;
                        break;
                    case 3:
                        key = 17;
                        break;
                    case 4:
                        key = 68;
                        break;
                    case 5:
                        key = 86;
                        break;
                    default:
                        key = 64;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ key));
                index++;
            } while (index < chars.length);
            // Interning makes equal strings share one instance.
            target[count++] = new String(chars).intern();
            position += segmentLength;
            if (position >= length) {
                return count;
            }
            // The character after each segment is read as the length of the next one.
            segmentLength = encoded.charAt(position);
        }
    }
}
