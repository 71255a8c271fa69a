/*
 * Converts authentication settings between the stored configuration and the API model, where JSON
 * carries a "type" name that selects one of five concrete subclasses. Reading goes through
 * fromConfiguration, which picks the subclass first by the kind of configuration object and then
 * by the kind of directory it references. Writing back goes through each subclass's
 * toConfiguration. A static flag shared by the whole process drives selectMode.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.config.FallbackDirectoryRef2;
import com.zenmetor.ubiquitous.config.AttributeSource;
import com.zenmetor.ubiquitous.config.LdapDirectory;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.FallbackDirectory;
import com.zenmetor.ubiquitous.config.LdapDirectoryConfiguration;
import com.zenmetor.ubiquitous.config.NoneAuth;
import com.zenmetor.ubiquitous.config.RadiusDirectoryConfiguration;

import java.time.Instant;
import java.util.TimeZone;

/**
 * Jackson uses the "type" property to choose the subclass when reading and writes the matching
 * subtype name when serializing.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = NoAuthentication.class, name = "NONE"),
    @JsonSubTypes.Type(value = LdapAuthentication.class, name = "LDAP"),
    @JsonSubTypes.Type(value = LdapFallbackAuthentication.class, name = "LDAP_FALLBACK"),
    @JsonSubTypes.Type(value = RadiusAuthentication.class, name = "RADIUS"),
    @JsonSubTypes.Type(value = RadiusFallbackAuthentication.class, name = "RADIUS_FALLBACK") })
public abstract class AuthenticationMethod implements ConfigEntity {
  // Dispatches in two levels: the outer switch matches the configuration class and the inner one
  // matches its directory. For example, an LDAP configuration whose directory is a
  // FallbackDirectory yields LdapFallbackAuthentication. Any other combination throws
  // IllegalArgumentException with no message, and a null argument makes the pattern switch throw
  // NullPointerException. The now and timeZone arguments are only passed on to the subclass
  // factories.
  static AuthenticationMethod fromConfiguration(final AttributeSource authentication, final Instant now, final TimeZone timeZone) {
    return switch (authentication) {
      case final NoneAuth none -> NoAuthentication.fromConfiguration(none);
      case final RadiusDirectoryConfiguration radius -> switch (radius.directory()) {
          case final ClientConfig activeDirectory -> RadiusAuthentication.fromConfiguration(radius, now, timeZone);
          case final FallbackDirectoryRef2 rds -> RadiusFallbackAuthentication.fromConfiguration(radius, now, timeZone);
          default -> throw new IllegalArgumentException();
        };
      case final LdapDirectoryConfiguration ldap -> switch (ldap.getDirectory()) {
          case final LdapDirectory directory -> LdapAuthentication.fromConfiguration(ldap, now, timeZone);
          case final FallbackDirectory existingDirectory -> LdapFallbackAuthentication.fromConfiguration(ldap, now, timeZone);
          default -> throw new IllegalArgumentException();
        };
      default -> throw new IllegalArgumentException();
    };
  }

  // Because the field is static, one value is shared by every caller in the process. It starts at
  // 0.
  private static int flag;

  static {
    if (getFlag() != 0) {
      setFlag(51);
    }
  }

  public abstract AttributeSource toConfiguration(UbiquitousConfig config);

  public static void setFlag(int flag) {
    AuthenticationMethod.flag = flag;
  }

  public static int getFlag() {
    return flag;
  }

  // Returns 2 while the flag is 0 and returns 0 for any other value, negatives included; after
  // setFlag(51), for example, it returns 0.
  public static int selectMode() {
    if (getFlag() == 0) {
      return 2;
    } else {
      return 0;
    }
  }
}
