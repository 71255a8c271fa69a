package com.zenmetor.ubiquitous.model;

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
public abstract class BindDetails implements ConfigEntity {

    public static BindDetails fromConfiguration(BindConfiguration configuration) {
        if (configuration instanceof AnonymousBindConfiguration) {
            return AnonymousBind.fromConfiguration((AnonymousBindConfiguration) configuration);
        } else if (configuration instanceof CredentialsBindConfiguration) {
            return CredentialsBind.fromConfiguration((CredentialsBindConfiguration) configuration);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public abstract BindConfiguration toNewConfiguration();

    public abstract BindConfiguration toExistingConfiguration(BindConfiguration clone);
}
