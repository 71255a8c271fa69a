package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.UbiquitousConfig;

/**
 * Settings data holder with access configurations.
 */
public class SettingsHolder {
    private UbiquitousConfig clientConfig = null;
    private AccessList serverConfig = null;

    public UbiquitousConfig getClientConfig() {
        return clientConfig;
    }

    public void setClientConfig(UbiquitousConfig clientConfig) {
        this.clientConfig = clientConfig;
    }

    public AccessList getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(AccessList serverConfig) {
        this.serverConfig = serverConfig;
    }

}
