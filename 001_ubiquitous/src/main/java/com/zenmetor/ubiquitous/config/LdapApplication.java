/*
 * LDAP variant of the API application settings, bound to JSON type "LDAP". fromConfiguration reads
 * an LdapAppConfig into this model. toNewConfiguration rebuilds an LdapAppConfig from the
 * validated fields, turning each nested model into its domain form and naming the LDAP client.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.domain.ApiKeyConfig;
import com.zenmetor.ubiquitous.domain.AppConfigSet;
import com.zenmetor.ubiquitous.domain.ApplicationConfiguration;
import com.zenmetor.ubiquitous.domain.AuthenticationConfig;
import com.zenmetor.ubiquitous.domain.ChallengeStrategyConfig;
import com.zenmetor.ubiquitous.domain.LdapAppConfig;
import com.zenmetor.ubiquitous.domain.LdapClientConfig;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;
import java.util.function.BiFunction;

public class LdapApplication extends ApplicationConfig {
    @Valid
    @NotNull(message = "LDAP client settings are required", groups = { CreateGroup2.class, UpdateGroup2.class })
    public RadiusClient2 ldap;

    public static LdapApplication fromConfiguration(final LdapAppConfig ldapAppConfig, final Instant instant, final TimeZone timeZone) {
        final LdapApplication ldapApplication = new LdapApplication();
        final String mode = DirectoryConfiguration.getMode();
        ldapApplication.id = ldapAppConfig.getId();
        ldapApplication.name = ldapAppConfig.getName();
        // On the null-mode path the API flag is set true for a self-managed config; with any other
        // mode it keeps its default of false.
        boolean selfManaged = ldapAppConfig.isSelfManaged();
        if (mode == null) {
            if (selfManaged) {
                ldapApplication.isSelfManaged = true;
            }
            selfManaged = ldapAppConfig.isSelfManaged();
        }
        // A self-managed config skips the challenge strategy and authentication, leaving both
        // fields null, while the LDAP client settings are converted in either case.
        if (!selfManaged) {
            ldapApplication.challengeStrategy = ChallengeUserSource.fromConfiguration(ldapAppConfig.getChallengeStrategy(), instant, timeZone);
            ldapApplication.authentication = AuthenticationSettings.fromConfiguration(ldapAppConfig.getAuthentication(), instant, timeZone);
        }
        ldapApplication.ldap = RadiusClient2.fromConfiguration(ldapAppConfig.getLdap(), instant, timeZone);
        return ldapApplication;
    }

    @Override
    public LdapAppConfig toNewConfiguration(final AppConfigSet appConfigSet, final String id, final BiFunction<String, String, String> biFunction) {
        final String mode = DirectoryConfiguration.getMode();
        final ApplicationConfiguration applicationConfiguration = new ApplicationConfiguration(this.application.id, new ApiKeyConfig(this.application.apiKey), this.application.requestTimeout, this.application.radiusIpAddressAttributeName);
        final ChallengeStrategyConfig challengeConfig = this.challengeStrategy.toConfiguration(appConfigSet);
        final AuthenticationConfig authenticationConfig = this.authentication.toConfiguration(appConfigSet);
        final LdapClientConfig newConfiguration = this.ldap.toNewConfiguration();
        // With a non-null mode the client name is used as given, even when blank.
        String name = this.ldap.name;
        if (mode == null) {
            // A missing or blank client name falls back to a unique name derived from the application's.
            if (name == null || name.isBlank()) {
                name = generateUniqueName(appConfigSet, this.name);
            } else {
                name = this.ldap.name;
            }
        }
        return new LdapAppConfig(id, name, applicationConfiguration, authenticationConfig, challengeConfig, newConfiguration);
    }
}
