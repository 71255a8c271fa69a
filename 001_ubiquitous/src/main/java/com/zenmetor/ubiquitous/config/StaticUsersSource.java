/*
 * Model holding an explicit list of user names, converted one to one to and from
 * StaticUsersConfig.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.web.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.web.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.domain.AppConfigSet;
import com.zenmetor.ubiquitous.domain.ChallengeStrategyConfig;
import com.zenmetor.ubiquitous.domain.StaticUsersConfig;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

public class StaticUsersSource extends ChallengeUserSource {

    @NotNull(groups = {CreateGroup2.class, UpdateGroup2.class}, message = "Users are required")
    @Size(min = 1, groups = {CreateGroup2.class, UpdateGroup2.class}, message = "LoginTC challenge users is empty")
    public List<
        @NotBlank(groups = {CreateGroup2.class, UpdateGroup2.class}, message = "User must not be empty")
        String
    > users;

    /**
     * Package-private, and reached through ChallengeUserSource.fromConfiguration.
     */
    static StaticUsersSource fromConfiguration(final StaticUsersConfig source) {
        final StaticUsersSource destination = new StaticUsersSource();
        destination.users = source.b();
        return destination;
    }

    @Override
    public ChallengeStrategyConfig toConfiguration(final AppConfigSet configuration) {
        final StaticUsersConfig destination = new StaticUsersConfig(users);
        return destination;
    }

}
