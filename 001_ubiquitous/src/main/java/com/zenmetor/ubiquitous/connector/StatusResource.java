/*
 * Returns the connector's health report to authorized callers once connector setup is complete.
 * Assembly is delegated to StatusFactory, which receives the injected config store, client factory
 * and setup status service.
 */
package com.zenmetor.ubiquitous.connector;

import com.zenmetor.ubiquitous.config.HealthReport;
import com.zenmetor.ubiquitous.admin.server.StatusFactory;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.service.ApplianceSetupStatus;
import com.zenmetor.ubiquitous.service.ConfigStore;
import com.zenmetor.ubiquitous.service.ApplicationClientService;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

@Authorized
@ConnectorSetupComplete
@Path("connector/status")
@ApplicationScoped
public class StatusResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public HealthReport getStatus() {
        // A new report is built on every request from the three injected services; nothing is
        // cached in this resource.
        return StatusFactory.create(configStore, clientFactory, statusService);
    }

    @Inject
    private ApplianceSetupStatus statusService;
    @Inject
    private ConfigStore configStore;
    @Inject
    private ApplicationClientService clientFactory;
}
