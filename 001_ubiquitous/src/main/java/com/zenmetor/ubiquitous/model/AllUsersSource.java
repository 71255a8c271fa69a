package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.config.AllUsersConfiguration;
import com.zenmetor.ubiquitous.config.DirectoryConfiguration2;

public class AllUsersSource extends UserSource {

    public static AllUsersSource fromConfiguration(AllUsersConfiguration configuration) {
        return new AllUsersSource();
    }

    @Override
    public AllUsersConfiguration toConfiguration(DirectoryConfiguration2 directoryConfig) {
        return new AllUsersConfiguration();
    }
}
