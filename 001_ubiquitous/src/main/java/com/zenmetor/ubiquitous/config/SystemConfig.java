/*
 * JSON model of system settings: API host, proxy, HTTPS trust, syslog, certificate choices for
 * ssl, radius and ldap, a time zone choice and two certificate lists. Jackson creates it only
 * through the ten-argument constructor, which stores each value as given. There is no no-arg
 * constructor, and absent keys become null.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SystemConfig implements ApiModel {

    @JsonInclude
    public String apiHost;

    @JsonInclude
    @JsonProperty
    public ProxyDto httpProxy;

    @JsonInclude
    @JsonProperty
    public CertificateDto httpsTrust;

    @JsonInclude
    @JsonProperty
    public SyslogConfig syslog;

    @JsonProperty
    public ClientCertificates ssl;

    @JsonProperty
    public ServerCertificates radius;

    @JsonProperty
    public TrustedCertificates ldap;

    @JsonProperty
    public TimeZoneChoices timeZone;

    @JsonProperty
    public List<CertificateInfo> certificates;

    @JsonProperty
    public List<CertificateInfo> trustedCaCertificates;
    
    @JsonCreator
    public SystemConfig(
            @JsonProperty(value = "apiHost") final String apiHost,
            @JsonProperty(value = "httpProxy") final ProxyDto httpProxy,
            @JsonProperty(value = "httpsTrust") final CertificateDto httpsTrust,
            @JsonProperty(value = "syslog") final SyslogConfig syslog,
            @JsonProperty(value = "ssl") final ClientCertificates ssl,
            @JsonProperty(value = "radius") final ServerCertificates radius,
            @JsonProperty(value = "ldap") final TrustedCertificates ldap,
            @JsonProperty(value = "timeZone") final TimeZoneChoices timeZone,
            @JsonProperty(value = "certificates") final List<CertificateInfo> certificates,
            @JsonProperty(value = "trustedCertificates") final List<CertificateInfo> trustedCaCertificates
    ) {
        this.apiHost = apiHost;
        this.httpProxy = httpProxy;
        this.httpsTrust = httpsTrust;
        this.syslog = syslog;
        this.ssl = ssl;
        this.radius = radius;
        this.ldap = ldap;
        this.timeZone = timeZone;
        this.certificates = certificates;
        this.trustedCaCertificates = trustedCaCertificates;
    }
}
