/*
 * Bind settings made of a DN and a password, converted to and from CredentialsBindConfiguration.
 * Reading from a stored record keeps only the DN. Updating an existing record reuses its stored
 * password when no new one is supplied.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.groups.CreateGroup;
import com.zenmetor.ubiquitous.api.config.groups.LdapValidationGroup2;
import com.zenmetor.ubiquitous.configuration.ApiKeyConfig;
import com.zenmetor.ubiquitous.configuration.BindConfiguration;
import com.zenmetor.ubiquitous.configuration.CredentialsBindConfiguration;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

public class CredentialsBind extends BindAuthentication {
    @NotBlank(message = "Bind DN is required", groups = { CreateGroup.class, LdapValidationGroup2.class })
    public String dn;

    /**
     * Required only under CreateGroup, so an update may leave it null and keep the stored
     * password.
     */
    @NotEmpty(message = "Bind password is required", groups = { CreateGroup.class })
    public String password;

    public static CredentialsBind fromConfiguration(CredentialsBindConfiguration credentialsBindConfiguration) {
        final var bind = new CredentialsBind();

        bind.dn = credentialsBindConfiguration.dn();
        // The stored password is not copied out, so the model returned here always has a null
        // password.
        bind.password = null;

        return bind;
    }

    @Override
    public BindConfiguration toNewConfiguration() {
        return new CredentialsBindConfiguration(dn, new ApiKeyConfig(password));
    }

    @Override
    public BindConfiguration toExistingConfiguration(BindConfiguration configuration) {
        final var existing = (CredentialsBindConfiguration) configuration;

        // The argument must be a CredentialsBindConfiguration. A null password keeps
        // existing.password(), while any non-null value, even an empty one, replaces it.
        return new CredentialsBindConfiguration(dn, password == null ? existing.password() : new ApiKeyConfig(password));
    }
}
