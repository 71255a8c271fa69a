/*
 * Bundles server-wide settings (API host, proxy, HTTPS trust, syslog, three keystores, time zone
 * and certificate lists) for JSON binding. Jackson builds it through the annotated constructor,
 * which maps each named JSON property to one field.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ServerSettings implements ConfigEntity {
    @JsonInclude
    public String apiHost;

    @JsonInclude
    @JsonProperty
    public HttpProxy httpProxy;

    @JsonInclude
    @JsonProperty
    public HttpsTrust httpsTrust;

    @JsonInclude
    @JsonProperty
    public SyslogSettings syslog;

    @JsonProperty
    public ClientKeystoreA ssl;

    @JsonProperty
    public ClientKeystoreB radius;

    @JsonProperty
    public ClientKeystoreC ldap;

    @JsonProperty
    public TimeZoneSettings timeZone;

    @JsonProperty
    public List<CertificateInfo> certificates;

    @JsonProperty
    public List<CertificateInfo> trustedCaCertificates;

    /**
     * Each argument is stored as given, with no null checks, so the lists are kept as the same
     * instances that were passed in. The last argument is read from the JSON key
     * "trustedCertificates", not from the field name.
     */
    @JsonCreator
    public ServerSettings(
        @JsonProperty("apiHost") String apiHost,
        @JsonProperty("httpProxy") HttpProxy httpProxy,
        @JsonProperty("httpsTrust") HttpsTrust httpsTrust,
        @JsonProperty("syslog") SyslogSettings syslog,
        @JsonProperty("ssl") ClientKeystoreA ssl,
        @JsonProperty("radius") ClientKeystoreB radius,
        @JsonProperty("ldap") ClientKeystoreC ldap,
        @JsonProperty("timeZone") TimeZoneSettings timeZone,
        @JsonProperty("certificates") List<CertificateInfo> certificates,
        @JsonProperty("trustedCertificates") List<CertificateInfo> trustedCaCertificates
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
