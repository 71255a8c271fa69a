package com.zenmetor.ubiquitous.connector;

import com.zenmetor.client.ApiClient;
import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.api.dto.LatestVersionResponse;
import com.zenmetor.ubiquitous.config.MessageResponse;
import com.zenmetor.ubiquitous.config.SuccessResponse;
import com.zenmetor.ubiquitous.api.dto.UpgradeStatusResponse;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.RequiresAppliance;
import com.zenmetor.ubiquitous.config.AppConfigSet;
import com.zenmetor.ubiquitous.service.ApplianceService.InvalidUpgradePackageException;
import com.zenmetor.ubiquitous.service.ApplianceSetupStatus;
import com.zenmetor.ubiquitous.service.ApplicationClientService;
import com.zenmetor.ubiquitous.service.ConfigStore;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authorized
@Path("setup/upgrade")
@ApplicationScoped
public class UpgradeResource {

  private final static Logger logger = LoggerFactory.getLogger(UpgradeResource.class);

  @Inject
  private ApplianceSetupStatus applianceService;

  @Inject
  private ConfigStore settingsService;

  @Inject
  private ApplicationClientService clientFactory;

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getUpgradeStatus() {
    final UpgradeStatusResponse status = new UpgradeStatusResponse(applianceService.isAppliance(), applianceService.getVersion(), applianceService.isAppliance() ? applianceService.getStagedVersion().orElse(null) : null);
    return Response.status(Status.OK).entity(status).build();
  }

  @RequiresAppliance
  @POST
  @Path("staged")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  public Response uploadPackage(final MultipartFormDataInput input) throws IOException {
    try {
      final Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
      final InputStream stream = uploadForm.get(strings[0]).get(0).getBody(InputStream.class, null);
      applianceService.stageUpgrade(stream);
    } catch(final InvalidUpgradePackageException exception) {
      return Response.status(Status.BAD_REQUEST).entity(new MessageResponse(exception.getMessage())).build();
    } finally {
      input.close();
    }
    return Response.status(Status.OK).entity(new SuccessResponse()).build();
  }

  @RequiresAppliance
  @DELETE
  @Path("staged")
  @Produces(MediaType.APPLICATION_JSON)
  public Response cancelStaged() {
    applianceService.deleteStagedUpgrade();
    return Response.status(Status.OK).entity(new SuccessResponse()).build();
  }

  @RequiresAppliance
  @POST
  @Path("staged/upgrade")
  @Produces(MediaType.APPLICATION_JSON)
  public Response applyUpgrade() {
    applianceService.applyStagedUpgrade();
    return Response.status(Status.OK).entity(new SuccessResponse()).build();
  }

  @GET
  @Path("latest-version")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getLatestVersion() {
    final AppConfigSet settings = settingsService.getConfig();
    final ApiClient client = clientFactory.createClient(strings[2], settings.getConfiguration().getHttpProxy().orElse(null), settings.getConfiguration().getHttpsTrust().orElse(null));
    try {
      final String currentVersion = client.getLatestVersion().strip();
      final ComparableVersion current = new ComparableVersion(applianceService.getVersion());
      final ComparableVersion latest = new ComparableVersion(currentVersion);
      final LatestVersionResponse response = new LatestVersionResponse(latest.compareTo(current) > 0, currentVersion);
      return Response.status(Status.OK).entity(response).build();
    } catch(LoginTCClientException | IOException | InterruptedException exception) {
      logger.warn(strings[1], exception);
      return Response.status(Status.INTERNAL_SERVER_ERROR).build();
    }
  }

  private static final String[] strings;

  // Decodes the packed string table, one length-prefixed chunk at a time
  static {
    final String[] decoded = new String[3];
    int count = 0;
    final String packed = "";
    final int packedLength = "".length();
    char chunkLength = '\u000b';
    int offset = -1;
    while (true) {
      offset++;
      final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int index = 0;
      do {
        final int mask;
        switch (index % 7) {
          case 0:
            mask = 45;
            break;
          case 1:
            mask = 20;
            break;
          case 2:
            mask = 9;
            break;
          case 3:
            mask = 59;
            break;
          case 4:
            mask = 120;
            break;
          case 5:
            mask = 59;
            break;
          default:
            mask = 50;
            break;
        }
        chars[index] = (char) (chars[index] ^ (77 ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((offset += chunkLength) < packedLength) {
        chunkLength = packed.charAt(offset);
        continue;
      }
      break;
    }
    strings = decoded;
  }

}
