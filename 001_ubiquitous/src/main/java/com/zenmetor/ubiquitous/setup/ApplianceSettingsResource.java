/*
 * Serves the appliance settings REST endpoints, which the class marks Authorized,
 * RequiresAppliance and ConnectorSetupComplete. The GET endpoints read values from the injected
 * Appliance and pack them into view objects. The NTP endpoints present the appliance's
 * allowed-hosts access list as an NtpSettingsView. updateNtp and validateNtp run the same
 * NtpValidationGroup checks and answer 200 or 400 with the violations wrapped in a Result. Only
 * updateNtp writes back to the appliance, and only when there are no violations.
 */
package com.zenmetor.ubiquitous.setup;

import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.a.c.RequiresAppliance;
import com.zenmetor.ubiquitous.model.ApplianceSettings;
import com.zenmetor.ubiquitous.model.ClientPorts;
import com.zenmetor.ubiquitous.model.NtpSettingsView;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.model.ServerPorts;
import com.zenmetor.ubiquitous.api.model.group.NtpValidationGroup;
import com.zenmetor.ubiquitous.validation.ConstraintValidatorRunner;
import com.zenmetor.ubiquitous.ldap.Appliance;
import com.zenmetor.ubiquitous.ldap.AccessList;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.List;
import java.util.Set;

@Authorized
@RequiresAppliance
@ConnectorSetupComplete
@Path("appliance/settings")
@ApplicationScoped
public class ApplianceSettingsResource {
    @Inject private Appliance appliance;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ApplianceSettings getSettings() {
        // Both port views are built with the hostname, then their port and portTls fields are
        // overwritten with counters read from the appliance.
        var server = new ServerPorts(appliance.getHostname());
        server.port = appliance.getSessionCount();
        server.portTls = appliance.getMaxSessions();
        
        var client = new ClientPorts(appliance.getHostname());
        client.port = appliance.getActiveSessions();
        client.portTls = appliance.getFailedLogins();
        
        // The allowed-hosts list is fetched once and used for both the restriction flag and the
        // entries.
        var ntp = appliance.getAllowedHosts();

        return new ApplianceSettings(server, client, new NtpSettingsView(ntp.isRestricted(), ntp.getEntries()));
    }

    @GET
    @Path("ntp")
    @Produces(MediaType.APPLICATION_JSON)
    public NtpSettingsView getNtp() {
        var ntp = appliance.getAllowedHosts();

        return new NtpSettingsView(ntp.isRestricted(), ntp.getEntries());
    }

    @PUT
    @Path("ntp")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateNtp(NtpSettingsView view) {
        // A null body skips validation and leaves the set empty, so it counts as valid and goes on
        // to disable NTP below.
        Set violations = Set.of();
        if (view != null) {
            var validator = new ConstraintValidatorRunner();
            violations = validator.validate(view, NtpValidationGroup.class);
        }
        if (violations.isEmpty()) {
            AccessList newNtpSettings;
            // A disabled or null view stores an unrestricted list with no entries, so any servers
            // sent with it are dropped; for example, enabled=false with servers [a] still clears
            // the list.
            if(view != null && view.enabled) {
                newNtpSettings = new AccessList(true, view.servers);
            } else {
                newNtpSettings = new AccessList(false, List.of());
            }
            appliance.setAllowedHosts(newNtpSettings);
        }
        // The Result body is built from the violation set in both cases and is empty on success.
        return Response.status((violations.isEmpty()) ? Status.OK : Status.BAD_REQUEST).entity(Result.fromViolations(violations)).build(); 
    }

    @POST
    @Path("ntp/validations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateNtp(NtpSettingsView view) {
        // Runs the same checks as updateNtp but stores nothing, so its status matches what a PUT
        // with the same body would return, including 200 for a null body.
        Set violations = Set.of();
        if (view != null) {
            var validator = new ConstraintValidatorRunner();
            violations = validator.validate(view, NtpValidationGroup.class);
        }
        return Response.status((violations.isEmpty()) ? Status.OK : Status.BAD_REQUEST).entity(Result.fromViolations(violations)).build(); 
    }
}
