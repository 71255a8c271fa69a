/*
 * Provides the RADIUS variant of Integration, adding server settings in radius and an optional
 * count of blocked IP addresses. fromConfiguration fills the model from a stored RadiusEndpoint.
 * fromConfigurationAndBlockedIpAddresses does the same and then attaches the count.
 * toNewConfiguration builds a new RadiusEndpoint from the model, choosing an endpoint name on the
 * way.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.config.BinaryValue;
import com.zenmetor.ubiquitous.config.ServiceConfig;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;
import java.util.function.BiFunction;

public class RadiusIntegration extends Integration {
  @Valid
  @NotNull(message = "RADIUS client settings are required", groups = { ChallengeCreateChecks.class, ChallengeGroup.class })
  public RadiusServer radius;

  /**
   * Set only by fromConfigurationAndBlockedIpAddresses, and only when failed-login blocking is
   * configured; otherwise it stays null.
   */
  public Integer numBlockedIpAddresses;

  public static RadiusIntegration fromConfiguration(final RadiusEndpoint radius, final Instant now, final TimeZone timeZone) {
    final RadiusIntegration integration = new RadiusIntegration();
    integration.id = radius.getId();
    integration.name = radius.getName();
    // With a switching directory the integration is self-managed, so challengeStrategy and
    // authentication stay null. The server settings are read either way.
    if (radius.hasSwitchingDirectory()) {
      integration.isSelfManaged = true;
    }

    if (!radius.hasSwitchingDirectory()) {
      integration.challengeStrategy = UserSource.fromConfiguration(radius.getUserSource(), now, timeZone);
      integration.authentication = AuthenticationMethod.fromConfiguration(radius.getAttributeSource(), now, timeZone);
    }

    integration.radius = RadiusServer.fromConfiguration(radius.getClient(), now, timeZone);

    return integration;
  }

  /**
   * Builds the model as fromConfiguration does, then copies the count only if blockFailedLogins is
   * non-null. For example, a count of 3 with blockFailedLogins null leaves numBlockedIpAddresses
   * null.
   */
  public static RadiusIntegration fromConfigurationAndBlockedIpAddresses(final RadiusEndpoint radius, final Integer numBlockedIpAddresses, final Instant now, final TimeZone timeZone) {
    final RadiusIntegration integration = fromConfiguration(radius, now, timeZone);
    if (integration.radius.blockFailedLogins != null) {
      integration.numBlockedIpAddresses = numBlockedIpAddresses;
    }
    return integration;
  }

  @Override
  public RadiusEndpoint toNewConfiguration(final UbiquitousConfig config, final String id, final BiFunction<String, String, String> applicationTypeDisplayName) {
    // application, challengeStrategy, authentication and radius are all dereferenced here, so each
    // must be non-null, as the challenge validation groups require.
    final var application = new ServiceConfig(this.application.id, new BinaryValue(this.application.apiKey), this.application.requestTimeout, this.application.radiusIpAddressAttributeName);
    final var challengeStrategy = this.challengeStrategy.toConfiguration(config);
    final var authentication = this.authentication.toConfiguration(config);
    final var radius = this.radius.toNewConfiguration();

    // A non-blank server name is kept. A null or blank one falls back to the integration name,
    // suffixed as needed to avoid clashing with existing endpoint names.
    String endpointName = this.radius.name;
    if (endpointName == null) {
      endpointName = generateUniqueName(config, this.name);
    } else if (!endpointName.isBlank()) {
      endpointName = this.radius.name;
    } else {
      endpointName = generateUniqueName(config, this.name);
    }
    return new RadiusEndpoint(id, endpointName, application, authentication, challengeStrategy, radius);
  }
}
