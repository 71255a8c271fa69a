/*
 * Exposes an @Authorized GET at connector/status that also carries @ConnectorSetupComplete. It
 * returns the SystemHealth that SystemDiagnostics.collect builds from the injected configuration
 * store, exchange factory and appliance.
 */
package com.zenmetor.ubiquitous.setup;

import com.zenmetor.ubiquitous.model.SystemHealth;
import com.zenmetor.ubiquitous.api.diagnostics.SystemDiagnostics;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.ldap.Appliance;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

@Authorized
@ConnectorSetupComplete
@Path(value = "connector/status")
@ApplicationScoped
public class ConnectorStatusResource {

    @Inject
    private Appliance appliance;
    @Inject
    private ConfigurationStore configurationStore;
    @Inject
    private ExchangeFactory applicationClientService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public SystemHealth getStatus() {
        // All health checks run inside SystemDiagnostics. This method only hands over its three
        // injected collaborators.
        return SystemDiagnostics.collect(configurationStore, applicationClientService, appliance);
    }
    
}
