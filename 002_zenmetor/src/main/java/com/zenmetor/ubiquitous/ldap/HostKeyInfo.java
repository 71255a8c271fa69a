/*
 * Immutable host name, host key and fingerprint, as SshSession.open returns them. All values are
 * stored as given.
 */
package com.zenmetor.ubiquitous.ldap;

public class HostKeyInfo {

    private final String host;
    private final String hostKey;
    private final String fingerprint;

    public HostKeyInfo(String host, String hostKey, String fingerprint) {
        this.host = host;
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
