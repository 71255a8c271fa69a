/*
 * Abstract base for bind settings that Jackson reads as ANONYMOUS or CREDENTIALS from the type
 * property. Subclasses convert the settings to new or updated BindConfiguration records.
 * fromConfiguration goes the other way, picking the subclass from the stored record's runtime
 * type.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.configuration.AnonymousBindConfiguration;
import com.zenmetor.ubiquitous.configuration.BindConfiguration;
import com.zenmetor.ubiquitous.configuration.CredentialsBindConfiguration;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = AnonymousBind.class, name = "ANONYMOUS"),
    @JsonSubTypes.Type(value = CredentialsBind.class, name = "CREDENTIALS")
})
public abstract class BindAuthentication implements ApiModel {
    public abstract BindConfiguration toNewConfiguration();

    public abstract BindConfiguration toExistingConfiguration(BindConfiguration configuration);

    public static BindAuthentication fromConfiguration(BindConfiguration configuration) {
        // With mode null, an anonymous record returns early and matches is recomputed against
        // CredentialsBindConfiguration. With a mode set, matches keeps the result of the anonymous
        // check.
        String mode = DirectoryConfiguration.getMode();
        boolean matches = configuration instanceof AnonymousBindConfiguration;
        if (mode == null) {
            if (matches) {
                return AnonymousBind.fromConfiguration((AnonymousBindConfiguration) configuration);
            }
            matches = configuration instanceof CredentialsBindConfiguration;
        }
        // A null record fails both instanceof checks, so it ends here in IllegalArgumentException,
        // as does any record matching neither type.
        if (!matches) {
            throw new IllegalArgumentException();
        }
        return CredentialsBind.fromConfiguration((CredentialsBindConfiguration) configuration);
    }
}
