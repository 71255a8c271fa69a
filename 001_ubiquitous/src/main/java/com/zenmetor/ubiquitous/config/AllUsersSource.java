/*
 * Carries no data, so both conversions ignore their argument and return a fresh, empty object of
 * the paired type.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.domain.AllUsersConfig;
import com.zenmetor.ubiquitous.domain.AppConfigSet;

public class AllUsersSource extends ChallengeUserSource {

    public static AllUsersSource fromConfiguration(final AllUsersConfig source) {
        return new AllUsersSource();
    }

    @Override
    public AllUsersConfig toConfiguration(final AppConfigSet configuration) {
        return new AllUsersConfig();
    }

}
