/*
 * Exposes the appliance version endpoints: status, upload of an upgrade package, two
 * staged-package actions, and a check for a newer release. Most actions delegate to the injected
 * Appliance. The latest-version check builds a remote client from the stored proxy and trust
 * settings. It then compares the remote version with the local one using Maven's
 * ComparableVersion. Three decoded string constants supply the form field name, the client
 * argument and the log message.
 */
package com.zenmetor.ubiquitous.setup;

import com.zenmetor.client.LoginTCClient2;
import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.RequiresAppliance;
import com.zenmetor.ubiquitous.model.ApplianceVersionStatus;
import com.zenmetor.ubiquitous.model.DefaultSettings;
import com.zenmetor.ubiquitous.model.MessageResult;
import com.zenmetor.ubiquitous.model.VersionUpdate;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.ldap.ApplianceService;
import com.zenmetor.ubiquitous.ldap.Appliance;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;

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

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages appliance version.
 */
@Authorized
@Path("setup/upgrade")
@ApplicationScoped
public class UpgradeResource {

  private static final Logger log = LoggerFactory.getLogger(UpgradeResource.class);

  /**
   * Three constants decoded by the static block below, read by index across the endpoints.
   */
  private static final String[] strings;

  // Decodes the packed string constants of this class.
  static {
    // Chunk lengths are taken from the packed text after the first chunk. Each char is XORed with
    // a key chosen by position modulo 7 and a fixed value.
    final String[] decoded = new String[3];
    int count = 0;
    final String packed = "";
    final int packedLength = "".length();
    int chunkLength = '\u001d';
    int offset = -1;

    while (true) {
      offset++;
      final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int pos = 0;

      do {
        final int key;
        switch (pos % 7) {
          case 0:
            key = 94;
            break;
          case 1:
            key = 26;
            break;
          case 2:
            key = 96;
            break;
          case 3:
            key = 41;
            break;
          case 4:
            key = 71;
            break;
          case 5:
            key = 50;
            break;
          default:
            key = 39;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ (4 ^ key));
        pos++;
      } while (pos < chars.length);

      decoded[count++] = new String(chars).intern();

      offset += chunkLength;
      if (offset >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(offset);
    }

    strings = decoded;
  }

  @Inject
  private Appliance upgradeService;

  @Inject
  private ConfigurationStore configService;

  @Inject
  private ExchangeFactory clientProvider;

  /**
   * Gets the appliance version status.
   * 
   * @return The version.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getStatus() {
    // The license key is looked up only while the appliance is running; otherwise it is sent as
    // null.
    ApplianceVersionStatus model = new ApplianceVersionStatus(
        this.upgradeService.isRunning(),
        this.upgradeService.getVersion(),
        this.upgradeService.isRunning() ? this.upgradeService.getLicenseKey().orElse(null) : null);

    return Response.status(Status.OK).entity(model).build();
  }

  /**
   * Upload the update package.
   * 
   * @param data The file data.
   * @return The new default appliance settings or an error.
   * @throws IOException
   */
  @RequiresAppliance
  @POST
  @Path("staged")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  public Response stageUpgrade(final MultipartFormDataInput data) throws IOException {
    try {
      // Only the first part of the form field named by constant 1 is used; any other parts are
      // ignored.
      final InputPart part = data.getFormDataMap().get(strings[1]).get(0);
      final InputStream bundle = part.getBody(InputStream.class, null);

      this.upgradeService.installUpgrade(bundle);

      return Response.status(Status.OK).entity(new DefaultSettings()).build();
    } catch (final ApplianceService.InvalidUpgradePackageException e) {
      return Response.status(Status.BAD_REQUEST).entity(new MessageResult(e.getMessage())).build();
    } finally {
      // The multipart input is closed on every path, including success and both error paths.
      data.close();
    }
  }

  /**
   * Deletes the staged update package.
   * 
   * @return The new default appliance settings.
   */
  @RequiresAppliance
  @DELETE
  @Path("staged")
  @Produces(MediaType.APPLICATION_JSON)
  public Response deleteStaged() {
    // The staged action here calls the appliance's shutdown and replies with DefaultSettings.
    this.upgradeService.shutdown();

    return Response.status(Status.OK).entity(new DefaultSettings()).build();
  }

  /**
   * Applies the staged update package and upgrades the appliance.
   * 
   * @return The new default appliance settings.
   */
  @RequiresAppliance
  @POST
  @Path("staged/upgrade")
  @Produces(MediaType.APPLICATION_JSON)
  public Response applyStagedUpgrade() {
    // Calls the appliance's reboot and replies with DefaultSettings without waiting for any
    // result.
    this.upgradeService.reboot();

    return Response.status(Status.OK).entity(new DefaultSettings()).build();
  }

  /**
   * Gets the latest version.
   * 
   * @return The latest version or an error.
   */
  @GET
  @Path("latest-version")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getLatestVersion() {
    final UbiquitousConfig config = this.configService.getConfig();
    // The client is built outside the try block, so a failure in createExchange is not turned into
    // a 500 below.
    final LoginTCClient2 client = this.clientProvider.createExchange(
        strings[2],
        config.getSettings().getHttpProxy().orElse(null),
        config.getSettings().getHttpTrust().orElse(null));

    try {
      // The remote version is stripped of surrounding whitespace before parsing, and the stripped
      // text is also what the reply contains.
      final String latestVersion = client.getLatestVersion().strip();
      final ComparableVersion current = new ComparableVersion(this.upgradeService.getVersion());
      final ComparableVersion latest = new ComparableVersion(latestVersion);
      // The update flag is set only when the latest version is strictly greater than the current
      // one. ComparableVersion compares numerically, so latest 2.10 against current 2.9 gives
      // true, where a plain string comparison would not.
      final VersionUpdate update = new VersionUpdate(latest.compareTo(current) > 0, latestVersion);

      return Response.status(Status.OK).entity(update).build();
    } catch (LoginTCClientException | IOException | InterruptedException e) {
      // A failure is logged with its cause, and the reply is a 500 with no body.
      log.warn(strings[0], e);
      return Response.status(Status.INTERNAL_SERVER_ERROR).build();
    }
  }

}
