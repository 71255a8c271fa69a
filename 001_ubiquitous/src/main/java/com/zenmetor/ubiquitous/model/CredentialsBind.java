/*
 * Model for a bind with a DN and password that does not carry the stored password back out.
 * fromConfiguration leaves password null, and toExistingConfiguration treats null as "keep the
 * stored password". An edit that omits the password therefore preserves the stored one.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ConnectionGroup;
import com.zenmetor.ubiquitous.api.model.group.CreateChecks;
import com.zenmetor.ubiquitous.config.BinaryValue;
import com.zenmetor.ubiquitous.config.BindMethod;
import com.zenmetor.ubiquitous.config.SimpleCredentials;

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

    /**
     * Required only under CreateChecks, so updates may leave it out.
     */
    @NotEmpty(
            message = "Bind password is required",
            groups = {
                    CreateChecks.class
            })
    public String password;

    public static CredentialsBind fromConfiguration(SimpleCredentials configuration) {
        CredentialsBind bind = new CredentialsBind();
        bind.dn = configuration.getDistinguishedName();
        // Left null so the stored password is not copied into the model.
        bind.password = null;
        return bind;
    }

    @Override
    public BindMethod toNewConfiguration() {
        return new SimpleCredentials(dn, new BinaryValue(password));
    }

    @Override
    public BindMethod toExistingConfiguration(BindMethod existingConfiguration) {
        // Precondition: the stored bind must be SimpleCredentials, otherwise this cast throws
        // ClassCastException.
        SimpleCredentials existingCredentials = (SimpleCredentials) existingConfiguration;
        BinaryValue bindPassword = password == null ? existingCredentials.getPassword() : new BinaryValue(password);
        return new SimpleCredentials(dn, bindPassword);
    }
}
