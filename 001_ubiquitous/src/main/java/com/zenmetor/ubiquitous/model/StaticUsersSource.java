package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.config.ChallengeStrategyConfiguration;
import com.zenmetor.ubiquitous.config.DirectoryConfiguration2;
import com.zenmetor.ubiquitous.config.StaticUsersConfiguration;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

public class StaticUsersSource extends UserSource {

    @NotNull(message = "Users are required", groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
    @Size(min = 1, message = "LoginTC challenge users is empty", groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
    public List<@NotBlank(message = "User must not be empty", groups = {ChallengeCreateChecks.class, ChallengeGroup.class}) String> users;

    static StaticUsersSource fromConfiguration(StaticUsersConfiguration configuration) {
        StaticUsersSource source = new StaticUsersSource();
        source.users = configuration.getUsers();
        return source;
    }

    @Override
    public ChallengeStrategyConfiguration toConfiguration(DirectoryConfiguration2 directoryConfig) {
        return new StaticUsersConfiguration(users);
    }
}
