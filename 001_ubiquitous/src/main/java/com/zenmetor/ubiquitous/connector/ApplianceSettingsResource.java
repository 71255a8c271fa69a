/*
 * Serves the appliance's network settings over REST. One endpoint returns a combined RADIUS, LDAP
 * and NTP view, one returns NTP alone, one updates NTP and one only checks NTP input. Every read
 * is built fresh from the injected ApplianceSetupStatus, and an accepted update is written back to
 * it, so the resource keeps no state of its own. The update and check endpoints run the same
 * NetworkGroup bean validation and report violations through ValidationResult with status 200 or
 * 400.
 */
package com.zenmetor.ubiquitous.connector;

import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.a.c.RequiresAppliance;
import com.zenmetor.ubiquitous.config.ApiModel;
import com.zenmetor.ubiquitous.config.LdapServer;
import com.zenmetor.ubiquitous.config.NtpSettings;
import com.zenmetor.ubiquitous.config.RadiusServer;
import com.zenmetor.ubiquitous.config.ValidationResult;
import com.zenmetor.ubiquitous.api.config.groups.NetworkGroup;
import com.zenmetor.ubiquitous.validation.ValidatorRunner;
import com.zenmetor.ubiquitous.service.ApplianceSetupStatus;
import com.zenmetor.ubiquitous.service.NtpConfig;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;

@Authorized
@ConnectorSetupComplete
@RequiresAppliance
@Path("appliance/settings")
@ApplicationScoped
public class ApplianceSettingsResource
{
  @Inject
  private ApplianceSetupStatus settingsService;

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public ApiModel getSettings()
  {
    // The RADIUS and LDAP views share the same listen address; only their plain and TLS ports
    // differ.
    RadiusServer radiusServer = new RadiusServer(settingsService.getListenAddress());
    radiusServer.port = settingsService.getRadiusPort();
    radiusServer.portTls = settingsService.getRadiusTlsPort();
    LdapServer ldapServer = new LdapServer(settingsService.getListenAddress());
    ldapServer.port = settingsService.getLdapPort();
    ldapServer.portTls = settingsService.getLdapTlsPort();
    NtpConfig ntpConfig = settingsService.getNtpConfig();
    // NtpConfig is copied field by field into the API type NtpSettings, the same mapping getNtp
    // uses.
    NtpSettings ntpSettings = new NtpSettings(ntpConfig.isEnabled(), ntpConfig.getServers());
    return new ApiModel(radiusServer, ldapServer, ntpSettings);
  }

  @GET
  @Path("ntp")
  @Produces(MediaType.APPLICATION_JSON)
  public NtpSettings getNtp()
  {
    NtpConfig ntpConfig = settingsService.getNtpConfig();
    return new NtpSettings(ntpConfig.isEnabled(), ntpConfig.getServers());
  }

  @PUT
  @Path("ntp")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response updateNtp(NtpSettings ntpConfig)
  {
    // When this mode is zero the update only validates: the response still reflects the
    // violations, but setNtpConfig is never called.
    int state = LogResource.getMode();
    // A null body skips validation and counts as valid, and when the mode allows committing it
    // stores NTP as disabled.
    Set<ConstraintViolation<NtpSettings>> violations = Set.of();
    if (ntpConfig != null)
    {
      // Sanity check the inputs.
      violations = new ValidatorRunner().validate(ntpConfig, NetworkGroup.class);
    }
    boolean valid = violations.isEmpty();
    if (state != 0)
    {
      if (valid)
      {
        // Commit the changes.
        NtpConfig newConfig;
        // Turning NTP off also clears the server list, so servers sent with enabled set to false
        // are dropped rather than kept.
        if (ntpConfig != null && ntpConfig.enabled)
        {
          newConfig = new NtpConfig(true, ntpConfig.servers);
        }
        else
        {
          newConfig = new NtpConfig(false, List.of());
        }
        settingsService.setNtpConfig(newConfig);
      }
      valid = violations.isEmpty();
    }
    return Response
      .status(valid ? Response.Status.OK : Response.Status.BAD_REQUEST)
      .entity(ValidationResult.fromViolations(violations))
      .build();
  }

  /**
   * Runs the same checks as updateNtp without touching stored settings, so a client can check
   * input before saving it.
   */
  @POST
  @Path("ntp/validations")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response validateNtp(NtpSettings ntpConfig)
  {
    // Sanity check the inputs.
    Set<ConstraintViolation<NtpSettings>> violations = Set.of();
    if (ntpConfig != null)
    {
      violations = new ValidatorRunner().validate(ntpConfig, NetworkGroup.class);
    }
    return Response
      .status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
      .entity(ValidationResult.fromViolations(violations))
      .build();
  }
}
