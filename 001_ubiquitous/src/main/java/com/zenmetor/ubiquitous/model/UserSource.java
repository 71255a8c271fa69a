/*
 * Base for the three user-source models, converting between them and configuration UserSource
 * objects. Jackson picks the subtype from the "type" property: ALL_USERS, GROUP_MEMBERSHIP or
 * STATIC_USERS. fromConfiguration dispatches on the configuration's runtime class to each
 * subtype's factory, and each subtype's toConfiguration converts back.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.config.AllUsers;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.GroupMembership;
import com.zenmetor.ubiquitous.config.StaticUsers;

import java.time.Instant;
import java.util.TimeZone;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = AllUsersSource.class, name = "ALL_USERS"),
        @JsonSubTypes.Type(value = GroupMembershipSource.class, name = "GROUP_MEMBERSHIP"),
        @JsonSubTypes.Type(value = StaticUsersSource.class, name = "STATIC_USERS")})
public abstract class UserSource implements ConfigEntity {

    // Only the group-membership form uses serverNow and timezone. A null or unrecognized
    // configuration throws IllegalArgumentException, since instanceof is false for null.
    static UserSource fromConfiguration(com.zenmetor.ubiquitous.config.UserSource configuration, Instant serverNow, TimeZone timezone) {
        if (configuration instanceof AllUsers) {
            return AllUsersSource.fromConfiguration((AllUsers) configuration);
        } else if (configuration instanceof GroupMembership) {
            return GroupMembershipSource.fromConfiguration((GroupMembership) configuration, serverNow, timezone);
        } else if (configuration instanceof StaticUsers) {
            return StaticUsersSource.fromConfiguration((StaticUsers) configuration);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public abstract com.zenmetor.ubiquitous.config.UserSource toConfiguration(UbiquitousConfig directoryConfig);
}
