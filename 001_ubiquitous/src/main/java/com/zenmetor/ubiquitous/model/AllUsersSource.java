/*
 * Maps between the configuration AllUsers object and this model in both directions; no data is
 * carried, since each direction just returns a fresh empty instance.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.config.AllUsers;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

public class AllUsersSource extends UserSource {

    public static AllUsersSource fromConfiguration(AllUsers configuration) {
        return new AllUsersSource();
    }

    @Override
    public AllUsers toConfiguration(UbiquitousConfig directoryConfig) {
        return new AllUsers();
    }
}
