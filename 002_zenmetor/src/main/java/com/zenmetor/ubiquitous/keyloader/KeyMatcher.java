/*
 * Predicate on a private key. TlsServerType implements it and also accepts null.
 */
package com.zenmetor.ubiquitous.keyloader;

import java.security.PrivateKey;

public interface KeyMatcher {
    boolean matches(PrivateKey privateKey);
}
