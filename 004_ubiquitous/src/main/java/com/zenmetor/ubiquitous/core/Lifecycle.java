package com.zenmetor.ubiquitous.core;

import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.ldap.ConfigurationListener;

/**
 * A listener service that the start runs and that follows the configuration
 * store: each change of the configuration reloads it.
 */
public interface Lifecycle extends ConfigurationListener {

    void start() throws Exception;

    void stop() throws Exception;

    void reload(UbiquitousConfig config);

    @Override
    default void onConfigurationChanged(UbiquitousConfig config) {
        reload(config);
    }
}
