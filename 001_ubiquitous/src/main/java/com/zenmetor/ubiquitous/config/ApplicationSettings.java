/*
 * Converts a stored LDAP directory configuration into an API-facing settings object and back.
 * fromConfiguration copies id and name, fills challenge strategy and authentication only for
 * entries that are not self-managed, and always converts the RADIUS client. The blocked-IP variant
 * builds on it and may add a count. toNewConfiguration goes the other way, assembling an
 * LdapDirectoryConfiguration from the inherited application, challenge and authentication fields
 * plus the RADIUS settings. Several steps read the global DirectoryConfiguration mode, and their
 * optional branches run only while it is null.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.configuration.ApiKeyConfig;
import com.zenmetor.ubiquitous.configuration.ApplicationConfiguration;
import com.zenmetor.ubiquitous.configuration.AppConfigSet;
import com.zenmetor.ubiquitous.configuration.AuthenticationConfig;
import com.zenmetor.ubiquitous.configuration.ChallengeStrategyConfig;
import com.zenmetor.ubiquitous.configuration.LdapDirectoryConfiguration;
import com.zenmetor.ubiquitous.configuration.RadiusClientConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;
import java.util.function.BiFunction;

public class ApplicationSettings extends ApplicationConfig {

  @Valid
  @NotNull(message = "RADIUS client settings are required", groups = {CreateGroup2.class, UpdateGroup2.class})
  public RadiusServer2 radius;

  /**
   * Set only by fromConfigurationAndBlockedIpAddresses and otherwise left null.
   */
  public Integer numBlockedIpAddresses;

  public static ApplicationSettings fromConfiguration(LdapDirectoryConfiguration config, Instant now, TimeZone zone) {
    var mode = DirectoryConfiguration.getMode();
    var application = new ApplicationSettings();
    application.id = config.id();
    application.name = config.name();
    // Self-managed entries skip the challenge and authentication conversion below, and the
    // isSelfManaged flag is copied to the result only when mode is null.
    boolean isApi = config.isSelfManaged();
    if (mode == null) {
      if (isApi) {
        application.isSelfManaged = true;
      }
      isApi = config.isSelfManaged();
    }
    if (!isApi) {
      application.challengeStrategy = ChallengeUserSource.fromConfiguration(config.challengeStrategy(), now, zone);
      application.authentication = AuthenticationSettings.fromConfiguration(config.authentication(), now, zone);
    }
    // RADIUS settings are converted for every entry, self-managed or not.
    application.radius = RadiusServer2.fromConfiguration(config.radius(), now, zone);
    return application;
  }

  public static ApplicationSettings fromConfigurationAndBlockedIpAddresses(LdapDirectoryConfiguration config, Integer numBlockedIpAddresses, Instant now, TimeZone zone) {
    var mode = DirectoryConfiguration.getMode();
    var application = fromConfiguration(config, now, zone);
    if (mode == null) {
      // The count is attached only when blockFailedLogins is set, so with blockFailedLogins null a
      // passed count of 3 still leaves numBlockedIpAddresses null.
      if (application.radius.blockFailedLogins != null) {
        application.numBlockedIpAddresses = numBlockedIpAddresses;
      }
    }
    return application;
  }

  @Override
  public LdapDirectoryConfiguration toNewConfiguration(AppConfigSet directories, String id, BiFunction<String, String, String> generateUniqueName) {
    final var mode = DirectoryConfiguration.getMode();
    // Builds the application part from the inherited application's id, API key, request timeout
    // and RADIUS IP attribute name.
    ApplicationConfiguration application = new ApplicationConfiguration(
        this.application.id, 
        new ApiKeyConfig(this.application.apiKey),
        this.application.requestTimeout,
        this.application.radiusIpAddressAttributeName
    );
    // Both conversions call methods on the inherited fields, so challengeStrategy and
    // authentication must be non-null here, which is not the case for settings built from a
    // self-managed entry.
    ChallengeStrategyConfig challengeStrategy = this.challengeStrategy.toConfiguration(directories);
    AuthenticationConfig authentication = this.authentication.toConfiguration(directories);
    RadiusClientConfiguration radius = this.radius.toNewConfiguration();
    String name = this.radius.name;
    // A missing or blank RADIUS client name is replaced by a generated unique one
    if (mode == null) {
      // With mode null, a name of null or "  " becomes generateUniqueName(directories, this.name)
      // and a non-blank name is kept; with any other mode the RADIUS name is used as is, even if
      // null.
      if (name == null) {
        name = generateUniqueName(directories, this.name);
      } else if (!name.isBlank()) {
        name = this.radius.name;
      } else {
        name = generateUniqueName(directories, this.name);
      }
    }
    // The caller-supplied id, not the one held in these settings, becomes the stored entry's id.
    return new LdapDirectoryConfiguration(
        id, name, application, authentication, challengeStrategy, radius);
  }

}
