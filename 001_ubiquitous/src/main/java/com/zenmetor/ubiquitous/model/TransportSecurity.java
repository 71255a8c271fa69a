/*
 * The polymorphic base for connection encryption settings. Its JSON "type" property selects NONE,
 * SSL or STARTTLS. fromConfiguration picks the subclass factory by the runtime class of the
 * configuration, and each subclass's toConfiguration goes the other way.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.config.EncryptionSettings;
import com.zenmetor.ubiquitous.config.NoCertificates;
import com.zenmetor.ubiquitous.config.LdapsSettings;
import com.zenmetor.ubiquitous.config.StartTlsSettings;

import java.time.Instant;
import java.util.TimeZone;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = NoneSecurity.class, name = "NONE"),
    @JsonSubTypes.Type(value = SslSecurity.class, name = "SSL"),
    @JsonSubTypes.Type(value = CertificateSettings.class, name = "STARTTLS")
})
public abstract class TransportSecurity implements ConfigEntity {

    public abstract EncryptionSettings toConfiguration();

    // current and timezone are passed only to the SSL and STARTTLS factories, which build
    // certificate views from them.
    public static TransportSecurity fromConfiguration(final EncryptionSettings configuration, final Instant current, final TimeZone timezone) {
        if (configuration instanceof NoCertificates) {
            return NoneSecurity.fromConfiguration((NoCertificates) configuration);
        } else if (configuration instanceof LdapsSettings) {
            return SslSecurity.fromConfiguration((LdapsSettings) configuration, current, timezone);
        } else if (configuration instanceof StartTlsSettings) {
            return CertificateSettings.fromConfiguration((StartTlsSettings) configuration, current, timezone);
        } else {
            // Any other settings class, and null as well (instanceof is false for null), ends here
            // with an IllegalArgumentException.
            throw new IllegalArgumentException();
        }
    }

}
