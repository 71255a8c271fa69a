package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.configuration.AppConfigSet;
import com.zenmetor.ubiquitous.configuration.NoAuthenticationConfiguration;

public class NoneAuthenticationSettings extends AuthenticationSettings {

  static NoneAuthenticationSettings fromConfiguration(NoAuthenticationConfiguration config) {
    return new NoneAuthenticationSettings();
  }

  @Override
  public NoAuthenticationConfiguration toConfiguration(AppConfigSet directories) {
    return new NoAuthenticationConfiguration();
  }
}
