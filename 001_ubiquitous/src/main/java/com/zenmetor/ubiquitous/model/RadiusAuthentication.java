/*
 * Links an authentication method to a RADIUS directory. fromConfiguration converts the stored
 * directory and casts it to RadiusConfiguration. toConfiguration finds the ClientConfig with the
 * same id in the given configuration, taking the first match, and wraps it.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.RadiusDirectoryConfiguration;
import com.zenmetor.ubiquitous.config.ClientConfig;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;

public class RadiusAuthentication extends AuthenticationMethod {

  @NotNull(message = "RADIUS directory is required", groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
  @Valid
  public RadiusConfiguration radiusDirectory;

  public static RadiusAuthentication fromConfiguration(RadiusDirectoryConfiguration config, Instant now, TimeZone zone) {
    var radius = new RadiusAuthentication();
    // The stored secret is not carried over, because RadiusConfiguration.fromConfiguration sets it
    // to null.
    radius.radiusDirectory = (RadiusConfiguration) RadiusConfiguration.fromConfiguration(config.directory(), now, zone);
    return radius;
  }

  @Override
  public RadiusDirectoryConfiguration toConfiguration(UbiquitousConfig config) {
    // If no ClientConfig has that id, NoSuchElementException is thrown; a null radiusDirectory
    // throws NullPointerException.
    ClientConfig radiusDirectory = config.getDirectories().stream()
        .filter(con -> con instanceof ClientConfig)
        .map(ClientConfig.class::cast)
        .filter(con -> con.getId().equals(this.radiusDirectory.id))
        .findFirst()
        .orElseThrow();
    return new RadiusDirectoryConfiguration(radiusDirectory);
  }

}
