/*
 * Checks that a RadiusServer or RadiusClient2 request does not list a client address already
 * claimed by another endpoint of the same protocol. The request type decides both which clients
 * list is checked and which endpoints from UbiquitousConfig it is compared with. The endpoint
 * being edited, if one was given, is left out by its identifier.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.config.BaseEndpoint;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.model.ConfigEntity;
import com.zenmetor.ubiquitous.model.RadiusClient2;
import com.zenmetor.ubiquitous.model.RadiusServer;
import com.zenmetor.ubiquitous.model.validation.ValidRadiusServer;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Collections;
import java.util.List;

// the front ends pick an endpoint by the client's address: a RADIUS (LDAP) client address belongs to one RADIUS (LDAP) endpoint
public class UniqueNameValidator implements ConstraintValidator<ValidRadiusServer, ConfigEntity> {
    private final UbiquitousConfig configuration;
    private final BaseEndpoint endpoint;

    public UniqueNameValidator(UbiquitousConfig configuration) {
        this(configuration, null);
    }

    public UniqueNameValidator(UbiquitousConfig configuration, BaseEndpoint endpoint) {
        this.configuration = configuration;
        this.endpoint = endpoint;
    }

    @Override
    public boolean isValid(ConfigEntity value, ConstraintValidatorContext context) {
        List<String> clients;
        List<? extends BaseEndpoint> others;
        // A RadiusServer is compared with the RADIUS endpoints. Any other value is cast to
        // RadiusClient2 and compared with the LDAP endpoints, so a different ConfigEntity type
        // throws ClassCastException.
        if (value instanceof RadiusServer radius) {
            clients = radius.clients;
            others = configuration.getRadiusEndpoints();
        } else {
            clients = ((RadiusClient2) value).clients;
            others = configuration.getLdapEndpoints();
        }
        // With no clients list there is nothing to clash with.
        if (clients == null) {
            return true;
        }
        return others.stream()
                .filter(other -> !other.equals(endpoint))
                .map(other -> other instanceof com.zenmetor.ubiquitous.config.RadiusEndpoint radius
                        ? radius.getClient().getClients()
                        : ((com.zenmetor.ubiquitous.config.LdapEndpoint) other).getClient().getClients())
                .allMatch(used -> used == null || Collections.disjoint(used, clients));
    }
}
