/*
 * Keeps a list of attempt instants per string key, starting from an empty, mutable HashMap.
 */
package com.zenmetor.ubiquitous.appliance;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

record AttemptHistory(Map<String, LinkedList<Instant>> attempts) {
    public AttemptHistory() {this(new HashMap<>());}
}
