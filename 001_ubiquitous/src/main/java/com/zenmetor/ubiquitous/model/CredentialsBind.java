package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ConnectionGroup;
import com.zenmetor.ubiquitous.api.model.group.CreateChecks;
import com.zenmetor.ubiquitous.configuration.ApiKey;
import com.zenmetor.ubiquitous.configuration.BindConfiguration;
import com.zenmetor.ubiquitous.configuration.CredentialsBindConfiguration;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

public class CredentialsBind extends BindDetails {

    @NotBlank(
            message = "Bind DN is required",
            groups = {
                    CreateChecks.class,
                    ConnectionGroup.class
            })
    public String dn;

    @NotEmpty(
            message = "Bind password is required",
            groups = {
                    CreateChecks.class
            })
    public String password;

    public static CredentialsBind fromConfiguration(CredentialsBindConfiguration configuration) {
        CredentialsBind bind = new CredentialsBind();
        bind.dn = configuration.dn();
        bind.password = null;
        return bind;
    }

    @Override
    public BindConfiguration toNewConfiguration() {
        return new CredentialsBindConfiguration(dn, new ApiKey(password));
    }

    @Override
    public BindConfiguration toExistingConfiguration(BindConfiguration clone) {
        CredentialsBindConfiguration clonedConfiguration = (CredentialsBindConfiguration) clone;
        ApiKey apiKey = password == null ? clonedConfiguration.password() : new ApiKey(password);
        return new CredentialsBindConfiguration(dn, apiKey);
    }
}
