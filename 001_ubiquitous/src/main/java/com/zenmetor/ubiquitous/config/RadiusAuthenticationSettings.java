package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.configuration.AppConfigSet;
import com.zenmetor.ubiquitous.configuration.RadiusAuthenticationConfiguration;
import com.zenmetor.ubiquitous.configuration.RadiusConfiguration2;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;

public class RadiusAuthenticationSettings extends AuthenticationSettings {

  @NotNull(message = "RADIUS directory is required", groups = {CreateGroup2.class, UpdateGroup2.class})
  @Valid
  public RadiusDirectory radiusDirectory;

  public static RadiusAuthenticationSettings fromConfiguration(RadiusAuthenticationConfiguration config, Instant now, TimeZone zone) {
    var radius = new RadiusAuthenticationSettings();
    radius.radiusDirectory = (RadiusDirectory) RadiusDirectory.fromConfiguration(config.directory(), now, zone);
    return radius;
  }

  @Override
  public RadiusAuthenticationConfiguration toConfiguration(AppConfigSet directories) {
    RadiusConfiguration2 radiusDirectory = directories.directories().stream()
        .filter(con -> con instanceof RadiusConfiguration2)
        .map(RadiusConfiguration2.class::cast)
        .filter(con -> con.id().equals(this.radiusDirectory.id))
        .findFirst()
        .orElseThrow();
    return new RadiusAuthenticationConfiguration(radiusDirectory);
  }

}
