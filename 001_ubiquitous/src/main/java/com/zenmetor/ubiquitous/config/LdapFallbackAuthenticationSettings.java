package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.configuration.AppConfigSet;
import com.zenmetor.ubiquitous.configuration.AuthenticationConfig;
import com.zenmetor.ubiquitous.configuration.FailoverLdapDirectory;
import com.zenmetor.ubiquitous.configuration.GroupAttributeConfiguration;
import com.zenmetor.ubiquitous.configuration.GroupAttributeMapping;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Optional;
import java.util.TimeZone;

public class LdapFallbackAuthenticationSettings extends AuthenticationSettings {

  @NotNull(message = "Ldap Fallback directory is required", groups = {CreateGroup2.class, UpdateGroup2.class})
  @Valid
  public LdapFailoverDirectory ldapFallbackDirectory;

  @JsonInclude
  @Valid
  public RadiusGroupMapping groupAttribute;

  public static LdapFallbackAuthenticationSettings fromConfiguration(GroupAttributeConfiguration config, Instant now, TimeZone zone) {
    var ldapFallback = new LdapFallbackAuthenticationSettings();
    ldapFallback.ldapFallbackDirectory = (LdapFailoverDirectory) LdapFailoverDirectory.fromConfiguration(config.directory(), now, zone);
    ldapFallback.groupAttribute = (RadiusGroupMapping) config.groupAttribute().map(RadiusGroupMapping::fromConfiguration).orElse(null);
    return ldapFallback;
  }

  @Override
  public AuthenticationConfig toConfiguration(AppConfigSet directories) {
    FailoverLdapDirectory ldapFallbackDirectory = directories.findDirectory(this.ldapFallbackDirectory.id)
        .filter(con -> con instanceof FailoverLdapDirectory)
        .map(FailoverLdapDirectory.class::cast)
        .orElseThrow();
    GroupAttributeMapping groupAttribute = (GroupAttributeMapping) Optional.ofNullable(this.groupAttribute)
        .map(RadiusGroupMapping::toConfiguration)
        .orElse(null);
    return new GroupAttributeConfiguration(ldapFallbackDirectory, groupAttribute);
  }
  
}
