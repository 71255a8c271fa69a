/*
 * Links an authentication method to a fallback directory and an optional group attribute.
 * fromConfiguration casts the converted directory to FallbackDirectoryConfig. toConfiguration
 * resolves the directory by id in the given configuration and wraps it, with the group attribute,
 * in the config-side LdapDirectoryConfiguration, returned as an AttributeSource.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.AttributeSource;
import com.zenmetor.ubiquitous.config.FallbackDirectory;
import com.zenmetor.ubiquitous.config.GroupAttribute;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Optional;
import java.util.TimeZone;

public class LdapFallbackAuthentication extends AuthenticationMethod {

  @NotNull(message = "Ldap Fallback directory is required", groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
  @Valid
  public FallbackDirectoryConfig ldapFallbackDirectory;

  @JsonInclude
  @Valid
  public RadiusAttributeSettings groupAttribute;

  public static LdapFallbackAuthentication fromConfiguration(com.zenmetor.ubiquitous.config.LdapDirectoryConfiguration config, Instant now, TimeZone zone) {
    var ldapFallback = new LdapFallbackAuthentication();
    ldapFallback.ldapFallbackDirectory = (FallbackDirectoryConfig) FallbackDirectoryConfig.fromConfiguration(config.getDirectory(), now, zone);
    ldapFallback.groupAttribute = config.getGroupAttribute().map(RadiusAttributeSettings::fromConfiguration).orElse(null);
    return ldapFallback;
  }

  @Override
  public AttributeSource toConfiguration(UbiquitousConfig config) {
    // findById is followed by a type filter, so an unknown id and an id naming a directory of
    // another type both end in NoSuchElementException.
    FallbackDirectory ldapFallbackDirectory = config.findById(this.ldapFallbackDirectory.id)
        .filter(con -> con instanceof FallbackDirectory)
        .map(FallbackDirectory.class::cast)
        .orElseThrow();
    // A null group attribute stays null in the stored configuration.
    GroupAttribute groupAttribute = Optional.ofNullable(this.groupAttribute)
        .map(RadiusAttributeSettings::toConfiguration)
        .orElse(null);
    return new com.zenmetor.ubiquitous.config.LdapDirectoryConfiguration(ldapFallbackDirectory, groupAttribute);
  }
  
}
