/*
 * Keeps a LinkedList of instants per string key; the no-argument form starts with an empty
 * HashMap.
 */
package com.zenmetor.ubiquitous.ldap;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

record InstantHistory(Map<String, LinkedList<Instant>> history) {
    public InstantHistory() {
        this(new HashMap<>());
    }
}
