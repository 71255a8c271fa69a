package com.zenmetor.ubiquitous.connector;

import com.zenmetor.client.ApiClient;
import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.config.HealthReport;
import com.zenmetor.ubiquitous.api.dto.groups.SupportRequestGroup;
import com.zenmetor.ubiquitous.config.SuccessResponse;
import com.zenmetor.ubiquitous.config.ValidationResult;
import com.zenmetor.ubiquitous.validation.ValidatorRunner;
import com.zenmetor.ubiquitous.api.dto.SupportRequest;
import com.zenmetor.ubiquitous.api.status.StatusFactory;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.config.HttpProxyConfiguration;
import com.zenmetor.ubiquitous.config.HttpsTrustConfiguration;
import com.zenmetor.ubiquitous.config.Configuration;
import com.zenmetor.ubiquitous.service.RandomSource;
import com.zenmetor.ubiquitous.service.ConfigStore;
import com.zenmetor.ubiquitous.service.ApplicationClientService;
import com.zenmetor.ubiquitous.service.ApplianceSetupStatus;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Authorized
@ConnectorSetupComplete
@Path("support")
@ApplicationScoped
public class SupportResource {

  @Inject
  private RandomSource reportService;

  @Inject
  private ConfigStore settingsService;

  @Inject
  private ApplicationClientService clientFactory;

  @Inject
  private ApplianceSetupStatus applianceService;

  @POST
  @Path("/")
  @Produces(MediaType.APPLICATION_JSON)
  public Response submitSupportRequest(final SupportRequest request) {
    int mode = LogResource.sortOrder();
    final Set<ConstraintViolation<SupportRequest>> errors = new ValidatorRunner().validate(request, SupportRequestGroup.class);
    HttpProxyConfiguration proxy = null;
    if((mode == 0) && !errors.isEmpty()) {
      return Response.status(Status.BAD_REQUEST).entity(ValidationResult.fromViolations(errors)).build();
    }
    proxy = settingsService.getConfig().getConfiguration().getHttpProxy().orElse(null);
    final HttpsTrustConfiguration trust = settingsService.getConfig().getConfiguration().getHttpsTrust().orElse(null);
    try {
      final ApiClient client = clientFactory.createClient(strings[9], proxy, trust);
      client.postSupportRequest(buildRequestFields(request), reportService);
    } catch(LoginTCClientException | IOException | InterruptedException exception) {
      return Response.status(Status.INTERNAL_SERVER_ERROR).entity(strings[11]).build();
    }
    return Response.status(Status.OK).entity(new SuccessResponse()).build();
  }

  private Map<String, String> buildRequestFields(final SupportRequest request) {
    int mode = LogResource.getMode();
    String status = strings[8];
    if((mode == 0) || request.status) {
      final String applianceName = settingsService.getConfig().getLoginTCConfiguration().orElseThrow().getHost();
      final HealthReport report = StatusFactory.buildReport(settingsService, clientFactory, applianceService);
      StringBuilder statusBuilder = new StringBuilder();
      statusBuilder.append(String.format(strings[19], applianceName, report.connectivity.nominal)).append("\n");
      Object cpu = null;
      if((mode == 0) || (report.cpu != null)) {
        cpu = report.cpu.nominal;
      } else {
        cpu = strings[15];
      }
      statusBuilder.append(String.format(strings[3], cpu)).append("\n");
      Object memory = null;
      if((mode == 0) || (report.memory != null)) {
        memory = report.memory.nominal;
      } else {
        memory = strings[21];
      }
      statusBuilder.append(String.format(strings[17], memory)).append("\n");
      Object disk = null;
      if((mode == 0) || (report.disk != null)) {
        disk = report.disk.nominal;
      } else {
        disk = strings[21];
      }
      statusBuilder.append(String.format(strings[6], disk));
      status = statusBuilder.toString();
    }
    String version = strings[0];
    if(request.version) {
      version = String.format(strings[4], applianceService.getVersion());
    }
    String phoneNumber = strings[0];
    if((mode == 0) || ((request.phoneNumber != null) && (mode != 0) && !request.phoneNumber.isBlank())) {
      phoneNumber = request.phoneNumber;
    }
    final Map<String, String> params = new HashMap<String, String>();
    params.put(strings[2], request.issue);
    params.put(strings[22], request.description);
    params.put(strings[16], status);
    params.put(strings[23], version);
    params.put(strings[7], request.email);
    if(mode != 0) {
      params.put(strings[18], phoneNumber);
    }
    if((mode != 0) && request.supportSnapshot) {
      final Configuration settings = settingsService.getConfig().getConfiguration();
      StringBuilder snapshot = new StringBuilder();
      snapshot.append(String.format(strings[5], applianceService.isAppliance() ? strings[20] : strings[12])).append("\n");
      snapshot.append(String.format(strings[10], settings.getConnectorCredentials().isPresent())).append("\n");
      if((mode == 0) || settings.getConnectorCredentials().isPresent()) {
        snapshot.append(String.format(strings[13], settings.getConnectorCredentials().get().getIdentifier())).append("\n");
      }
      snapshot.append(String.format(strings[1], settings.getHttpProxy().isPresent())).append("\n");
      if((mode == 0) || applianceService.isAppliance()) {
        snapshot.append("\n").append(applianceService.getDiagnostics()).append("\n");
      }
      params.put(strings[14], snapshot.toString());
    }
    return params;
  }

  private static final String[] strings;

  // Decodes two packed string tables in turn, one length-prefixed chunk at a time
  static {
    final String[] decoded = new String[24];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u000e';
    int offset = -1;
    int seed = 59;
    boolean lastTable = false;
    while (true) {
      offset++;
      final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int index = 0;
      do {
        final int mask;
        switch (index % 7) {
          case 0:
            mask = 34;
            break;
          case 1:
            mask = 41;
            break;
          case 2:
            mask = 2;
            break;
          case 3:
            mask = 1;
            break;
          case 4:
            mask = 14;
            break;
          case 5:
            mask = 116;
            break;
          default:
            mask = 7;
            break;
        }
        chars[index] = (char) (chars[index] ^ (seed ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((offset += chunkLength) < packedLength) {
        chunkLength = packed.charAt(offset);
        continue;
      }
      if (lastTable) {
        break;
      }
      packed = "";
      packedLength = "".length();
      chunkLength = '\u000b';
      offset = -1;
      seed = 14;
      lastTable = true;
    }
    strings = decoded;
  }

}
