/*
 * Abstract base for the models that convert to and from a ChallengeStrategyConfig, and Jackson
 * picks the subclass from the "type" property (ALL_USERS, GROUP_MEMBERSHIP or STATIC_USERS). The
 * static fromConfiguration turns a domain strategy into the matching model. Each subclass's
 * toConfiguration converts back and may resolve references against the AppConfigSet.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.domain.AllUsersConfig;
import com.zenmetor.ubiquitous.domain.AppConfigSet;
import com.zenmetor.ubiquitous.domain.ChallengeStrategyConfig;
import com.zenmetor.ubiquitous.domain.GroupMembershipConfig;
import com.zenmetor.ubiquitous.domain.StaticUsersConfig;

import java.time.Instant;
import java.util.TimeZone;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = AllUsersSource.class, name = "ALL_USERS"),
    @JsonSubTypes.Type(value = GroupMembershipSource.class, name = "GROUP_MEMBERSHIP"),
    @JsonSubTypes.Type(value = StaticUsersSource.class, name = "STATIC_USERS")
})
public abstract class ChallengeUserSource implements ApiModel {

    // Reads the shared directory mode first. With no mode, the runtime type of source picks the
    // result: AllUsersConfig gives AllUsersSource, GroupMembershipConfig gives
    // GroupMembershipSource, and StaticUsersConfig gives StaticUsersSource. The group branch is
    // the only one that uses ts and tz.
    static ChallengeUserSource fromConfiguration(final ChallengeStrategyConfig source, final Instant ts, final TimeZone tz) {
        final String mode = DirectoryConfiguration.getMode();
        boolean matches = source instanceof AllUsersConfig;
        if (mode == null) {
            if (matches) {
                return AllUsersSource.fromConfiguration((AllUsersConfig)source);
            }
            if (source instanceof GroupMembershipConfig) {
                return GroupMembershipSource.fromConfiguration((GroupMembershipConfig)source, ts, tz);
            }
            matches = source instanceof StaticUsersConfig;
        }
        // With a mode set, only the first type check guards the static users conversion.
        if (!matches) {
            // Thrown without a message when the type check fails, and a null source always ends
            // here because instanceof is false for null.
            throw new IllegalArgumentException();
        }
        return StaticUsersSource.fromConfiguration((StaticUsersConfig)source);
    }

    // Each subclass builds its own domain config and uses the AppConfigSet only where it must
    // resolve references.
    public abstract ChallengeStrategyConfig toConfiguration(final AppConfigSet configuration);

}
