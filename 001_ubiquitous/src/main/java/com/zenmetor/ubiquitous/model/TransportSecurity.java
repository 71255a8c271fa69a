package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.config.CertificateSelection;
import com.zenmetor.ubiquitous.config.NoneSecurityConfiguration;
import com.zenmetor.ubiquitous.config.SslConfiguration2;
import com.zenmetor.ubiquitous.config.StartTlsConfiguration;

import java.time.Instant;
import java.util.TimeZone;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = NoneSecurity.class, name = "NONE"),
    @JsonSubTypes.Type(value = SslSecurity.class, name = "SSL"),
    @JsonSubTypes.Type(value = CertificateSettings.class, name = "STARTTLS")
})
public abstract class TransportSecurity implements ConfigEntity {

    public abstract CertificateSelection toConfiguration();

    public static TransportSecurity fromConfiguration(final CertificateSelection configuration, final Instant current, final TimeZone timezone) {
        if (configuration instanceof NoneSecurityConfiguration) {
            return NoneSecurity.fromConfiguration((NoneSecurityConfiguration) configuration);
        } else if (configuration instanceof SslConfiguration2) {
            return SslSecurity.fromConfiguration((SslConfiguration2) configuration, current, timezone);
        } else if (configuration instanceof StartTlsConfiguration) {
            return CertificateSettings.fromConfiguration((StartTlsConfiguration) configuration, current, timezone);
        } else {
            throw new IllegalArgumentException();
        }
    }

}
