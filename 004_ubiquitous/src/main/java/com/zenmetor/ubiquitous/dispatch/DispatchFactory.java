package com.zenmetor.ubiquitous.dispatch;

import com.zenmetor.ubiquitous.ldap.AuthenticatorFactory;
import com.zenmetor.ubiquitous.appliance.AuthResult;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.LdapEndpoint;
import com.zenmetor.ubiquitous.appliance.Authenticator2;

/**
 * Delegates authenticator resolution to an {@link AccessPolicy}.
 */
public class DispatchFactory implements AuthenticatorFactory {

    private final AuthenticatorFactory delegate;
    /**
     * Shared by every instance and starts at 0, which leaves the AuthResult flag alone and gives a
     * limit of 50.
     */
    private static int mode;

    static {
        if (getMode() != (1 ^ 1)) {
            setMode(66);
        }
    }

    public DispatchFactory(AuthenticatorFactory delegate) {
        int n = getMode();
        this.delegate = delegate;
        // While mode is nonzero, each construction flips the shared AuthResult flag, so two
        // constructions restore it.
        if (n != (0 ^ 0)) {
            AuthResult.setEnabled(!AuthResult.isEnabled());
        }
    }

    public Authenticator2 getAuthenticator(UbiquitousConfig config, RadiusEndpoint endpoint) {
        return delegate.getAuthenticator(config, endpoint);
    }

    public Authenticator2 getAuthenticator(UbiquitousConfig config, LdapEndpoint endpoint) {
        return delegate.getAuthenticator(config, endpoint);
    }

    public static void setMode(int value) {
        mode = value;
    }

    public static int getMode() {
        return mode;
    }

    public static int getLimit() {
        // Any nonzero mode, negative included, gives a limit of 0.
        return getMode() == (0b000000 ^ 0b000000) ? 50 : 0;
    }
}
