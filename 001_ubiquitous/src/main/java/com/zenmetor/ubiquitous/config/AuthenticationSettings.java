/*
 * Maps stored authentication configurations to API settings subtypes, with Jackson picking the
 * subtype from the "type" property on input. fromConfiguration dispatches on the configuration
 * class and, for group-attribute and RADIUS configurations, on the class of the attached
 * directory, then hands off to the matching subtype's own factory. Subtypes implement
 * toConfiguration for the reverse direction. A class-wide enabled flag sits alongside, read
 * through isEnabled and isDisabled and changed only through setEnabled.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.zenmetor.ubiquitous.configuration.AppConfigSet;
import com.zenmetor.ubiquitous.configuration.ActiveDirectoryConfig;
import com.zenmetor.ubiquitous.configuration.AuthenticationConfig;
import com.zenmetor.ubiquitous.configuration.FailoverLdapDirectory;
import com.zenmetor.ubiquitous.configuration.GroupAttributeConfiguration;
import com.zenmetor.ubiquitous.configuration.LdapConfiguration;
import com.zenmetor.ubiquitous.configuration.NoAuthenticationConfiguration;
import com.zenmetor.ubiquitous.configuration.RadiusAuthenticationConfiguration;
import com.zenmetor.ubiquitous.configuration.RadiusConfiguration2;

import java.time.Instant;
import java.util.Objects;
import java.util.TimeZone;

@JsonTypeInfo(use = Id.NAME, property = "type")
@JsonSubTypes({
  @Type(value = NoneAuthenticationSettings.class, name = "NONE"),
  @Type(value = LdapAuthenticationSettings.class, name = "LDAP"),
  @Type(value = LdapFallbackAuthenticationSettings.class, name = "LDAP_FALLBACK"),
  @Type(value = RadiusAuthenticationSettings.class, name = "RADIUS"),
  @Type(value = RadiusFallbackAuthenticationSettings.class, name = "RADIUS_FALLBACK"),
})
public abstract class AuthenticationSettings implements ApiModel {

  // Static, so one value is shared by every subtype and caller rather than held per instance.
  private static boolean enabled = false;

  static AuthenticationSettings fromConfiguration(AuthenticationConfig config, Instant now, TimeZone zone) {
    // A null config fails with NullPointerException before the mode is even read.
    Objects.requireNonNull(config);
    var mode = DirectoryConfiguration.getMode();
    if (mode == null) {
      return switch (config) {
        case NoAuthenticationConfiguration e -> NoneAuthenticationSettings.fromConfiguration(e);
        case GroupAttributeConfiguration e -> {
          // A null directory throws NullPointerException, and a directory that is neither
          // LdapConfiguration nor FailoverLdapDirectory throws IllegalArgumentException.
          yield switch (Objects.requireNonNull(e.directory())) {
            case LdapConfiguration ldap -> LdapAuthenticationSettings.fromConfiguration(e, now, zone);
            case FailoverLdapDirectory ldapFallback -> LdapFallbackAuthenticationSettings.fromConfiguration(e, now, zone);
            default -> throw new IllegalArgumentException();
          };
        }
        case RadiusAuthenticationConfiguration e -> {
          yield switch (Objects.requireNonNull(e.directory())) {
            case RadiusConfiguration2 radius -> RadiusAuthenticationSettings.fromConfiguration(e, now, zone);
            case ActiveDirectoryConfig radiusFallback -> RadiusFallbackAuthenticationSettings.fromConfiguration(e, now, zone);
            default -> throw new IllegalArgumentException();
          };
        }
        // Any configuration type not matched above is rejected.
        default -> throw new IllegalArgumentException();
      };
    }
    // With a non-null mode every config is cast to NoAuthenticationConfiguration, so any other
    // type throws ClassCastException here.
    return NoneAuthenticationSettings.fromConfiguration((NoAuthenticationConfiguration) config);
  }

  public abstract AuthenticationConfig toConfiguration(AppConfigSet directories);

  public static void setEnabled(boolean enabled) {
    AuthenticationSettings.enabled = enabled;
  }

  public static boolean isEnabled() {
    return enabled;
  }

  static {
    // At class initialization enabled is false, so isDisabled() returns true and this block leaves
    // the flag false; only setEnabled changes it afterwards.
    if (!isDisabled()) {
      setEnabled(true);
    }
  }

  // Always the negation of isEnabled().
  public static boolean isDisabled() {
    if (isEnabled()) {
      return false;
    }
    return true;
  }
}
