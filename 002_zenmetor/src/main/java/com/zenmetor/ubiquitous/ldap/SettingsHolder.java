/*
 * Pairs a UbiquitousConfig with an AccessList of allowed hosts. Both start null and stay null
 * until their setter runs, so callers of either getter must handle null; setters store the given
 * reference without checks.
 */
package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.UbiquitousConfig;

/**
 * Settings data holder with access configurations.
 */
public class SettingsHolder {
    private UbiquitousConfig config = null;
    private AccessList allowedHosts = null;

    public UbiquitousConfig getConfig() {
        return config;
    }

    public void setConfig(UbiquitousConfig config) {
        this.config = config;
    }

    public AccessList getAllowedHosts() {
        return allowedHosts;
    }

    public void setAllowedHosts(AccessList allowedHosts) {
        this.allowedHosts = allowedHosts;
    }

}
