/*
 * User source that lists its users by name. fromConfiguration reads the usernames from a
 * configuration StaticUsers, and toConfiguration wraps the list in a new StaticUsers without using
 * the directory configuration.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.StaticUsers;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

public class StaticUsersSource extends UserSource {

    /**
     * The list must exist, hold at least one entry, and each entry must be non-blank: ["user1"]
     * passes, [] fails the size check, and [" "] fails the blank check.
     */
    @NotNull(message = "Users are required", groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
    @Size(min = 1, message = "LoginTC challenge users is empty", groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
    public List<@NotBlank(message = "User must not be empty", groups = {ChallengeCreateChecks.class, ChallengeGroup.class}) String> users;

    /**
     * Package-private, so callers outside this package reach it through
     * UserSource.fromConfiguration.
     */
    static StaticUsersSource fromConfiguration(StaticUsers configuration) {
        StaticUsersSource source = new StaticUsersSource();
        source.users = configuration.getUsernames();
        return source;
    }

    @Override
    public com.zenmetor.ubiquitous.config.UserSource toConfiguration(UbiquitousConfig directoryConfig) {
        return new StaticUsers(users);
    }
}
