package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.config.ActiveDirectoryConfiguration;
import com.zenmetor.ubiquitous.config.ApplicationEntry;
import com.zenmetor.ubiquitous.config.AuthenticationConfiguration;
import com.zenmetor.ubiquitous.config.DirectoryConfiguration;
import com.zenmetor.ubiquitous.config.DirectoryConfiguration2;
import com.zenmetor.ubiquitous.config.ExistingDirectory;
import com.zenmetor.ubiquitous.config.GroupAttributeEndpoint;
import com.zenmetor.ubiquitous.config.NoAuthenticationConfiguration;
import com.zenmetor.ubiquitous.config.RadiusAuthenticationConfiguration;

import java.time.Instant;
import java.util.TimeZone;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = NoAuthentication.class, name = "NONE"),
    @JsonSubTypes.Type(value = LdapAuthentication.class, name = "LDAP"),
    @JsonSubTypes.Type(value = LdapFallbackAuthentication.class, name = "LDAP_FALLBACK"),
    @JsonSubTypes.Type(value = RadiusAuthentication.class, name = "RADIUS"),
    @JsonSubTypes.Type(value = RadiusFallbackAuthentication.class, name = "RADIUS_FALLBACK") })
public abstract class AuthenticationMethod implements ConfigEntity {
  static AuthenticationMethod fromConfiguration(final AuthenticationConfiguration authentication, final Instant now, final TimeZone timeZone) {
    return switch (authentication) {
      case final NoAuthenticationConfiguration none -> NoAuthentication.fromConfiguration(none);
      case final RadiusAuthenticationConfiguration radius -> switch (radius.getMode()) {
          case final ActiveDirectoryConfiguration activeDirectory -> RadiusAuthentication.fromConfiguration(radius, now, timeZone);
          case final ApplicationEntry rds -> RadiusFallbackAuthentication.fromConfiguration(radius, now, timeZone);
          default -> throw new IllegalArgumentException();
        };
      case final GroupAttributeEndpoint ldap -> switch (ldap.getMode()) {
          case final DirectoryConfiguration directory -> LdapAuthentication.fromConfiguration(ldap, now, timeZone);
          case final ExistingDirectory existingDirectory -> LdapFallbackAuthentication.fromConfiguration(ldap, now, timeZone);
          default -> throw new IllegalArgumentException();
        };
      default -> throw new IllegalArgumentException();
    };
  }

  private static int flag;

  static {
    if (getFlag() != 0) {
      setFlag(51);
    }
  }

  public abstract AuthenticationConfiguration toConfiguration(DirectoryConfiguration2 directoryConfiguration2);

  public static void setFlag(int flag) {
    AuthenticationMethod.flag = flag;
  }

  public static int getFlag() {
    return flag;
  }

  public static int selectMode() {
    if (getFlag() == 0) {
      return 2;
    } else {
      return 0;
    }
  }
}
