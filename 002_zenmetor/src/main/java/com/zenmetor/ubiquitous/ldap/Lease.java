/*
 * Record of a nonce lease. withLastUsed returns a copy that changes only failures.
 */
package com.zenmetor.ubiquitous.ldap;

import java.time.Instant;

public record Lease(String nonce, Instant expiresAt, RetryPolicy retry, long failures) {

    Lease withLastUsed(long failures) {
        return new Lease(nonce, expiresAt, retry, failures);
    }
}
