/*
 * Links an authentication method to a RADIUS fallback directory. fromConfiguration casts the
 * converted stored directory to the model FallbackDirectory. toConfiguration looks the id up with
 * findById, keeps the entry only if it is a FallbackDirectoryRef2, and wraps it in a
 * RadiusDirectoryConfiguration returned as an AttributeSource.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.config.FallbackDirectoryRef2;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.AttributeSource;
import com.zenmetor.ubiquitous.config.RadiusDirectoryConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;

public class RadiusFallbackAuthentication extends AuthenticationMethod {

  @NotNull(message = "RADIUS Fallback directory is required", groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
  @Valid
  public FallbackDirectory radiusFallbackDirectory;

  public static RadiusFallbackAuthentication fromConfiguration(RadiusDirectoryConfiguration config, Instant now, TimeZone zone) {
    var radiusFallback = new RadiusFallbackAuthentication();
    radiusFallback.radiusFallbackDirectory = (FallbackDirectory) FallbackDirectory.fromConfiguration(config.directory(), now, zone);
    return radiusFallback;
  }

  @Override
  public AttributeSource toConfiguration(UbiquitousConfig config) {
    // A missing id or an entry of another type gives NoSuchElementException; a null
    // radiusFallbackDirectory throws NullPointerException first.
    FallbackDirectoryRef2 radiusFallbackDirectory = config.findById(this.radiusFallbackDirectory.id)
        .filter(con -> con instanceof FallbackDirectoryRef2)
        .map(FallbackDirectoryRef2.class::cast)
        .orElseThrow();
    return new RadiusDirectoryConfiguration(radiusFallbackDirectory);
  }
  
}
