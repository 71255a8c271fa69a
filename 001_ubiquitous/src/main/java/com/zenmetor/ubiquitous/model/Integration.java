/*
 * Holds the API model of one endpoint integration, with the JSON "type" choosing the RADIUS or
 * LDAP subclass. Static factories turn a stored BaseEndpoint into the matching subclass. Each
 * subclass's toNewConfiguration turns the model back into a new endpoint and uses
 * generateUniqueName so the new name does not clash with existing endpoints. The three nested
 * objects are required only when validation runs with the challenge groups.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.BaseEndpoint;
import com.zenmetor.ubiquitous.config.LdapEndpoint;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
  @JsonSubTypes.Type(value = RadiusIntegration.class, name = "RADIUS"),
  @JsonSubTypes.Type(value = LdapIntegration.class, name = "LDAP")
})
public abstract class Integration implements ConfigEntity {
  public String id;
  public String name;
  public String apiHost;
  public boolean isSelfManaged;

  // The @NotNull check applies only when validating with ChallengeCreateChecks or ChallengeGroup,
  // while @Valid cascades into the application's own constraints.
  @JsonInclude
  @Valid
  @NotNull(message = "Application is required", groups = { ChallengeCreateChecks.class, ChallengeGroup.class })
  public Application application;

  // The subclass factories leave this null when the endpoint has a switching directory, which is
  // the self-managed case.
  @Valid
  @NotNull(message = "Authentication is required", groups = { ChallengeCreateChecks.class, ChallengeGroup.class })
  public AuthenticationMethod authentication;

  @Valid
  @NotNull(message = "Challenge strategy is required", groups = { ChallengeCreateChecks.class, ChallengeGroup.class })
  public UserSource challengeStrategy;

  // Only RADIUS endpoints accept a blocked-address count. Any other endpoint, LDAP or null
  // included, throws IllegalArgumentException.
  public static Integration fromConfigurationAndBlockedIpAddresses(final BaseEndpoint endpoint, final Integer blockedIpAddresses, final Instant now, final TimeZone timeZone) {
    if (endpoint instanceof RadiusEndpoint radius) {
      return RadiusIntegration.fromConfigurationAndBlockedIpAddresses(radius, blockedIpAddresses, now, timeZone);
    }

    throw new IllegalArgumentException();
  }

  // The switch needs no default because the compiler accepts it only when these two cases cover
  // every BaseEndpoint subtype. A null endpoint throws NullPointerException.
  public static Integration fromConfiguration(final BaseEndpoint endpoint, final Instant now, final TimeZone timeZone) {
    return switch (endpoint) {
      case final RadiusEndpoint radius -> RadiusIntegration.fromConfiguration(radius, now, timeZone);
      case final LdapEndpoint ldap -> LdapIntegration.fromConfiguration(ldap, now, timeZone);
    };
  }

  // Collects the names of all configured endpoints into a set, then tries name itself, then the
  // format with suffix 1, 2 and so on until a candidate is free. For example, if name and its
  // suffix-1 form are both taken, the suffix-2 form is returned.
  protected static String generateUniqueName(final UbiquitousConfig config, final String name) {
    final Set<String> endpointNames = config.getEndpoints().stream().map(BaseEndpoint::getName).collect(Collectors.toSet());
    int nameSuffix = 1;
    String uniqueName = name;
    while (endpointNames.contains(uniqueName)) {
      uniqueName = String.format(uniqueNameFormat, name, nameSuffix++);
    }
    return uniqueName;
  }

  public abstract BaseEndpoint toNewConfiguration(UbiquitousConfig config, String id, BiFunction<String, String, String> applicationTypeDisplayName);
  private static final String uniqueNameFormat;

  static {
    // the format string is stored XOR-masked and unmasked once when the class loads
    final char[] chars = "".toCharArray();
    int index = 0;
    do {
      final int mask = switch (index % 7) {
        case 0 -> 91;
        case 1 -> 87;
        case 2 -> 48;
        case 3 -> 107;
        case 4 -> 102;
        case 5 -> 118;
        default -> 36;
      };
      chars[index] = (char) (chars[index] ^ (81 ^ mask));
      index++;
    } while (index < chars.length);
    uniqueNameFormat = new String(chars).intern();
  }
}
