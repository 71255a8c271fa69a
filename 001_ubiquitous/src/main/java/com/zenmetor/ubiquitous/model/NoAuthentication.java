/*
 * Authentication method with no settings: conversion in either direction builds a new object and
 * ignores the stored NoneAuth and the given configuration.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.NoneAuth;

public class NoAuthentication extends AuthenticationMethod {

  static NoAuthentication fromConfiguration(NoneAuth config) {
    return new NoAuthentication();
  }

  @Override
  public NoneAuth toConfiguration(UbiquitousConfig config) {
    return new NoneAuth();
  }
}
