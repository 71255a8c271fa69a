/*
 * Record of a category and a tag. Both must be non-null, and equality is derived from both.
 */
package com.zenmetor.ubiquitous.ldap;

import java.util.Objects;

public record ResourceKey(EventCategory category, String tag) {
    public ResourceKey {
        Objects.requireNonNull(category);
        Objects.requireNonNull(tag);
    }
}
