package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.configuration.ActiveDirectoryConfig;
import com.zenmetor.ubiquitous.configuration.AppConfigSet;
import com.zenmetor.ubiquitous.configuration.AuthenticationConfig;
import com.zenmetor.ubiquitous.configuration.RadiusAuthenticationConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;

public class RadiusFallbackAuthenticationSettings extends AuthenticationSettings {

  @NotNull(message = "RADIUS Fallback directory is required", groups = {CreateGroup2.class, UpdateGroup2.class})
  @Valid
  public RadiusFailoverDirectory radiusFallbackDirectory;

  public static RadiusFallbackAuthenticationSettings fromConfiguration(RadiusAuthenticationConfiguration config, Instant now, TimeZone zone) {
    var radiusFallback = new RadiusFallbackAuthenticationSettings();
    radiusFallback.radiusFallbackDirectory = (RadiusFailoverDirectory) RadiusFailoverDirectory.fromConfiguration(config.directory(), now, zone);
    return radiusFallback;
  }

  @Override
  public AuthenticationConfig toConfiguration(AppConfigSet directories) {
    ActiveDirectoryConfig radiusFallbackDirectory = directories.findDirectory(this.radiusFallbackDirectory.id)
        .filter(con -> con instanceof ActiveDirectoryConfig)
        .map(ActiveDirectoryConfig.class::cast)
        .orElseThrow();
    return new RadiusAuthenticationConfiguration(radiusFallbackDirectory);
  }
  
}
