package com.zenmetor.ubiquitous.setup;

import com.zenmetor.ubiquitous.model.SystemHealth;
import com.zenmetor.ubiquitous.api.diagnostics.SystemDiagnostics;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.service.ApplianceSettingsService;
import com.zenmetor.ubiquitous.service.ApplicationsService;
import com.zenmetor.ubiquitous.service.ApplicationClientService;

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
    private ApplianceSettingsService applianceSettingsService;
    @Inject
    private ApplicationsService applicationsService;
    @Inject
    private ApplicationClientService applicationClientService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public SystemHealth getStatus() {
        return SystemDiagnostics.collect(applicationsService, applicationClientService, applianceSettingsService);
    }
    
}
