/*
 * Immutable pair of a host key string and its fingerprint, both stored as given, null included.
 */
package com.zenmetor.ubiquitous.ldap;

public class ConnectionInfo {

    private final String hostKey;
    private final String fingerprint;

    public ConnectionInfo(String hostKey, String fingerprint) {
        this.hostKey = hostKey;
        this.fingerprint = fingerprint;
    }

    public String getHostKey() {
        return hostKey;
    }

    public String getFingerprint() {
        return fingerprint;
    }
}
