/*
 * Provides the LDAP variant of Integration, adding client settings in the ldap field.
 * fromConfiguration fills the model from a stored LdapEndpoint, and toNewConfiguration builds a
 * new LdapEndpoint from the model, choosing an endpoint name on the way.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.config.BinaryValue;
import com.zenmetor.ubiquitous.config.ServiceConfig;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.LdapEndpoint;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;
import java.util.function.BiFunction;

public class LdapIntegration extends Integration {
  @Valid
  @NotNull(message = "LDAP client settings are required", groups = { ChallengeCreateChecks.class, ChallengeGroup.class })
  public RadiusClient2 ldap;

  public static LdapIntegration fromConfiguration(final LdapEndpoint ldap, final Instant now, final TimeZone timeZone) {
    final LdapIntegration integration = new LdapIntegration();
    integration.id = ldap.getId();
    integration.name = ldap.getName();
    // With a switching directory the integration is marked self-managed, and because of the check
    // below it keeps challengeStrategy and authentication null. The client settings are read in
    // both cases.
    if (ldap.hasSwitchingDirectory()) {
      integration.isSelfManaged = true;
    }

    if (!ldap.hasSwitchingDirectory()) {
      integration.challengeStrategy = UserSource.fromConfiguration(ldap.getUserSource(), now, timeZone);
      integration.authentication = AuthenticationMethod.fromConfiguration(ldap.getAttributeSource(), now, timeZone);
    }

    integration.ldap = RadiusClient2.fromConfiguration(ldap.getClient(), now, timeZone);

    return integration;
  }

  @Override
  public LdapEndpoint toNewConfiguration(final UbiquitousConfig config, final String id, final BiFunction<String, String, String> applicationTypeDisplayName) {
    // This method dereferences application, challengeStrategy, authentication and ldap, so all
    // four must be non-null, which the challenge validation groups enforce.
    final var application = new ServiceConfig(this.application.id, new BinaryValue(this.application.apiKey), this.application.requestTimeout, this.application.radiusIpAddressAttributeName);
    final var challengeStrategy = this.challengeStrategy.toConfiguration(config);
    final var authentication = this.authentication.toConfiguration(config);
    final var ldap = this.ldap.toNewConfiguration();

    // A non-blank client name is kept unchanged. A null or blank one, such as "  ", falls back to
    // the integration name made unique against the existing endpoints.
    String endpointName = this.ldap.name;
    if (endpointName == null) {
      endpointName = generateUniqueName(config, this.name);
    } else if (!endpointName.isBlank()) {
      endpointName = this.ldap.name;
    } else {
      endpointName = generateUniqueName(config, this.name);
    }

    return new LdapEndpoint(id, endpointName, application, authentication, challengeStrategy, ldap);
  }
}
