/*
 * Predicate deciding whether a last-use instant passes a time rule.
 */
package com.zenmetor.ubiquitous.ldap;

import java.time.Instant;

public interface TimeFilter {
    boolean accepts(Instant lastUse);
}
