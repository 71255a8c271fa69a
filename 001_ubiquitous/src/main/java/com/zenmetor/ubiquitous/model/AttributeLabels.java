/*
 * Looks up the readable label for a name attribute code, falling back to the code itself.
 */
package com.zenmetor.ubiquitous.model;

import java.util.Map;

// display names of the distinguished-name attribute types a certificate shows
final class AttributeLabels {
    private static final Map<String, String> LABELS = Map.of(
            "CN", "Common Name",
            "O", "Organization",
            "OU", "Organizational Unit",
            "L", "Locality",
            "ST", "State or Province",
            "C", "Country",
            "E", "Email Address",
            "DC", "Domain Component",
            "SERIALNUMBER", "Serial Number");

    private AttributeLabels() {
    }

    static String labelFor(final String type) {
        // Unknown codes come back unchanged, so "UID" stays "UID". The lookup is case-sensitive,
        // so "cn" does not become "Common Name".
        return LABELS.getOrDefault(type, type);
    }
}
