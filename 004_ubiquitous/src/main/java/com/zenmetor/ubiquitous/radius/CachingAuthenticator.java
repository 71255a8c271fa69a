/*
 * Keeps authentication state across RADIUS round trips. verify either fetches a state object from
 * the cache using the hex form of the request's state value, or creates a new one under a fresh
 * random hex id. It passes that state to the subclass's performAuthentication, then keeps it in
 * the cache when the outcome is inconclusive and removes it otherwise. Subclasses supply
 * createEntry and performAuthentication, and every subclass shares the one static table.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.config.AuthContext;
import com.zenmetor.ubiquitous.auth.AuthDecision;
import com.zenmetor.ubiquitous.auth.AuthRequest;
import com.zenmetor.ubiquitous.auth.AuthenticationEvent;
import com.zenmetor.ubiquitous.auth.AuthenticationEventType;
import com.zenmetor.ubiquitous.auth.AuthenticationException;
import com.zenmetor.ubiquitous.auth.ClientRegistry;
import com.zenmetor.ubiquitous.auth.RandomSource;

import java.util.HexFormat;

import org.aaa4j.radius.core.attribute.Attribute;

public abstract class CachingAuthenticator<T extends AuthState> extends BaseAuthenticator {

    private static String[] table;
    private static final String[] STRINGS;

    static {
        // The table starts as three null slots, and setTable can replace it at any time.
        setTable(new String[3]);
        String[] strings = new String[8];
        int[] mask = {51, 124, 57, 116, 121, 65, 11};
        int count = decodeBlock("", '&', 55, mask, strings, 0);
        decodeBlock("", '#', 124, mask, strings, count);
        STRINGS = strings;
    }

    protected final CacheStore cache;

    CachingAuthenticator(AuthContext session, String userName, UserVerifier verifier, CacheStore cache, RandomSource randomSource, ClientRegistry events) {
        super(session, userName, verifier, randomSource, events);
        this.cache = cache;
    }

    @Override
    final AuthDecision verify(AuthRequest request, String userName, String userAgent) throws AuthenticationException {
        T state;

        if (request.getStateValue().isPresent()) {
            // Hex encoding turns the state bytes into a string key. If the id is unknown, the
            // request fails at once, before any attempt event is published or the cache is
            // changed.
            String id = HexFormat.of().formatHex(request.getStateValue().get());
            log.trace(STRINGS[3], id);
            T fetched = (T) cache.get(id);
            if (fetched == null) {
                log.debug(STRINGS[0], id);
                return AuthDecision.FAILED;
            }
            log.trace(STRINGS[5]);
            state = fetched;
            request.setStateMatched(true);
        } else {
            // create state
            log.trace(STRINGS[2]);
            // 32 random bytes give a 64-character hex id.
            byte[] newState = new byte[32];
            settings.nextBytes(newState);
            String id = HexFormat.of().formatHex(newState);
            log.trace(STRINGS[4], id);
            state = createEntry(id);
        }

        // A retry that resumes an earlier exchange is not counted as a new attempt.
        if ( ! request.isRetry() ) {
            events.publish(new AuthenticationEvent(AuthenticationEventType.ATTEMPT, userName));
        }

        AuthDecision decision = performAuthentication(request, userName, userAgent, state);

        if (decision == AuthDecision.APPROVED) {
            // If the state has no attribute, the session attribute is set to null.
            request.setSessionAttribute((Attribute) state.getAttribute().orElse(null));
            request.setSessionTimeout(state.getTimeout());
        }

        if (decision == AuthDecision.INCONCLUSIVE) {
            // If authentication completion is not immediate, save the authentication state
            // so later we can resume the authentication process.
            log.trace(STRINGS[7], state.getUserName());
            cache.put(state.getUserName(), state);
        } else {
            // Clear the authentication process state we used since authentication is not
            // inconclusive. That process will have to be restarted next attempt.
            log.trace(STRINGS[6], state.getUserName());
            // APPROVED and FAILED both end the exchange, so the state is dropped and the next
            // request starts over.
            cache.remove(state.getUserName());
        }

        return decision;
    }

    abstract AuthDecision performAuthentication(AuthRequest request, String userName, String userAgent, T state) throws AuthenticationException;

    abstract T createEntry(String userName);

    public static void setTable(String[] table) {
        CachingAuthenticator.table = table;
    }

    public static String[] getTable() {
        return table;
    }

}
