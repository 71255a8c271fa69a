/*
 * Holds a mutable map from string keys to Lease values, starting empty by default.
 */
package com.zenmetor.ubiquitous.ldap;

import java.util.HashMap;
import java.util.Map;

record EntryMap(Map<String, Lease> buckets) {
    public EntryMap() {
        this(new HashMap<>());
    }
}
