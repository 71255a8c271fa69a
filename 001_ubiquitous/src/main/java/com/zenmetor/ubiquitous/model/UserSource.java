package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.config.AllUsersConfiguration;
import com.zenmetor.ubiquitous.config.ChallengeStrategyConfiguration;
import com.zenmetor.ubiquitous.config.DirectoryConfiguration2;
import com.zenmetor.ubiquitous.config.GroupMembershipConfiguration;
import com.zenmetor.ubiquitous.config.StaticUsersConfiguration;

import java.time.Instant;
import java.util.TimeZone;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = AllUsersSource.class, name = "ALL_USERS"),
        @JsonSubTypes.Type(value = GroupMembershipSource.class, name = "GROUP_MEMBERSHIP"),
        @JsonSubTypes.Type(value = StaticUsersSource.class, name = "STATIC_USERS")})
public abstract class UserSource implements ConfigEntity {

    static UserSource fromConfiguration(ChallengeStrategyConfiguration configuration, Instant serverNow, TimeZone timezone) {
        if (configuration instanceof AllUsersConfiguration) {
            return AllUsersSource.fromConfiguration((AllUsersConfiguration) configuration);
        } else if (configuration instanceof GroupMembershipConfiguration) {
            return GroupMembershipSource.fromConfiguration((GroupMembershipConfiguration) configuration, serverNow, timezone);
        } else if (configuration instanceof StaticUsersConfiguration) {
            return StaticUsersSource.fromConfiguration((StaticUsersConfiguration) configuration);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public abstract ChallengeStrategyConfiguration toConfiguration(DirectoryConfiguration2 directoryConfig);
}
