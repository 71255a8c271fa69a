/*
 * Sealed marker: only UdpConfig and TlsConfig may implement it.
 */
package com.zenmetor.ubiquitous.config;

public sealed interface ConfigurationNode permits UdpConfig, TlsConfig {}
