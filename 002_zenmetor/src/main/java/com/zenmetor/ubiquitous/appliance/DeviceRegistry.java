/*
 * Maps string keys to LimitState, starting from an empty, mutable HashMap.
 */
package com.zenmetor.ubiquitous.appliance;

import java.util.HashMap;
import java.util.Map;

record DeviceRegistry(Map<String, LimitState> states) {
    public DeviceRegistry() {this(new HashMap<>());}
}
