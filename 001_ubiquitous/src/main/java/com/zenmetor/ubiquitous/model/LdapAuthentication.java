/*
 * Links an authentication method to an LDAP directory plus an optional group attribute, converting
 * to and from the stored directory configuration. The model and config packages both have a class
 * named LdapDirectoryConfiguration, so the config types are written fully qualified.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.GroupAttribute;
import com.zenmetor.ubiquitous.config.LdapDirectory;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Optional;
import java.util.TimeZone;

public class LdapAuthentication extends AuthenticationMethod {

  @NotNull(message = "LDAP directory is required", groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
  @Valid
  public LdapDirectoryConfiguration ldapDirectory;

  @JsonInclude
  @Valid
  public RadiusAttributeSettings groupAttribute;

  public static LdapAuthentication fromConfiguration(com.zenmetor.ubiquitous.config.LdapDirectoryConfiguration config, Instant now, TimeZone zone) {
    var ldap = new LdapAuthentication();
    ldap.ldapDirectory = (LdapDirectoryConfiguration) LdapDirectoryConfiguration.fromConfiguration(config.getDirectory(), now, zone);
    // A missing group attribute becomes null rather than an empty settings object.
    ldap.groupAttribute = config.getGroupAttribute().map(RadiusAttributeSettings::fromConfiguration).orElse(null);
    return ldap;
  }

  @Override
  public com.zenmetor.ubiquitous.config.LdapDirectoryConfiguration toConfiguration(UbiquitousConfig config) {
    // Resolves the directory by id among the LdapDirectory entries of the given configuration. The
    // first match wins, and no match throws NoSuchElementException. ldapDirectory must be non-null
    // here.
    LdapDirectory ldapDirectory = config.getDirectories().stream()
        .filter(con -> con instanceof LdapDirectory)
        .map(LdapDirectory.class::cast)
        .filter(con -> con.getId().equals(this.ldapDirectory.id))
        .findFirst()
        .orElseThrow();
    GroupAttribute groupAttribute = Optional.ofNullable(this.groupAttribute)
        .map(RadiusAttributeSettings::toConfiguration)
        .orElse(null);
    return new com.zenmetor.ubiquitous.config.LdapDirectoryConfiguration(ldapDirectory, groupAttribute);
  }

}
