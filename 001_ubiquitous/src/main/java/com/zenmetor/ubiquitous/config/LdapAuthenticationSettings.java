package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.configuration.AppConfigSet;
import com.zenmetor.ubiquitous.configuration.GroupAttributeConfiguration;
import com.zenmetor.ubiquitous.configuration.GroupAttributeMapping;
import com.zenmetor.ubiquitous.configuration.LdapConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Optional;
import java.util.TimeZone;

public class LdapAuthenticationSettings extends AuthenticationSettings {

  @NotNull(message = "LDAP directory is required", groups = {CreateGroup2.class, UpdateGroup2.class})
  @Valid
  public LdapDirectory ldapDirectory;

  @JsonInclude
  @Valid
  public RadiusGroupMapping groupAttribute;

  public static LdapAuthenticationSettings fromConfiguration(GroupAttributeConfiguration config, Instant now, TimeZone zone) {
    var ldap = new LdapAuthenticationSettings();
    ldap.ldapDirectory = (LdapDirectory) LdapDirectory.fromConfiguration(config.directory(), now, zone);
    ldap.groupAttribute = (RadiusGroupMapping) config.groupAttribute().map(RadiusGroupMapping::fromConfiguration).orElse(null);
    return ldap;
  }

  @Override
  public GroupAttributeConfiguration toConfiguration(AppConfigSet directories) {
    LdapConfiguration ldapDirectory = (LdapConfiguration) directories.directories().stream()
        .filter(con -> con instanceof LdapConfiguration)
        .map(LdapConfiguration.class::cast)
        .filter(con -> con.id().equals(this.ldapDirectory.id))
        .findFirst()
        .orElseThrow();
    GroupAttributeMapping groupAttribute = (GroupAttributeMapping) Optional.ofNullable(this.groupAttribute)
        .map(RadiusGroupMapping::toConfiguration)
        .orElse(null);
    return new GroupAttributeConfiguration(ldapDirectory, groupAttribute);
  }

}
