/*
 * Polymorphic model for how a directory search binds, serialized by Jackson with a "type" property
 * that names the subtype. fromConfiguration picks the model subclass that matches the runtime
 * class of a configuration BindMethod. Each subclass converts back either from scratch or by
 * merging with an existing configuration.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.config.AnonymousPrincipal;
import com.zenmetor.ubiquitous.config.BindMethod;
import com.zenmetor.ubiquitous.config.SimpleCredentials;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = AnonymousBind.class, name = "ANONYMOUS"),
        @JsonSubTypes.Type(value = CredentialsBind.class, name = "CREDENTIALS")
})
public abstract class BindDetails implements ConfigEntity {

    public static BindDetails fromConfiguration(BindMethod configuration) {
        if (configuration instanceof AnonymousPrincipal) {
            return AnonymousBind.fromConfiguration((AnonymousPrincipal) configuration);
        } else if (configuration instanceof SimpleCredentials) {
            return CredentialsBind.fromConfiguration((SimpleCredentials) configuration);
        } else {
            // Any BindMethod that is neither kind, including null, fails both instanceof checks
            // and ends here.
            throw new IllegalArgumentException();
        }
    }

    public abstract BindMethod toNewConfiguration();

    public abstract BindMethod toExistingConfiguration(BindMethod existingConfiguration);
}
