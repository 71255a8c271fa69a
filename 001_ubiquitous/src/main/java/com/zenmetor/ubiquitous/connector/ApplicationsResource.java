/*
 * Lists the applications known to the remote service as IntegrationConfig records. Each call loads
 * the stored configuration and builds an ApiClient from the service host, the API key, and the
 * optional HTTP proxy and HTTPS trust settings. It then maps every returned Application, fetching
 * its domain image and optional type icon and embedding them as Base64 text through the formats
 * templates. The static formats table is filled once at class load, before any request can use it.
 */
package com.zenmetor.ubiquitous.connector;

import com.zenmetor.client.ApiClient;
import com.zenmetor.client.Application;
import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.config.DomainInfo;
import com.zenmetor.ubiquitous.config.IntegrationConfig;
import com.zenmetor.ubiquitous.configuration.AppConfigSet;
import com.zenmetor.ubiquitous.configuration.ServiceConfiguration;
import com.zenmetor.ubiquitous.service.ApplicationClientService;
import com.zenmetor.ubiquitous.service.ConfigStore;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

@Authorized
@ConnectorSetupComplete
@Path("applications")
@ApplicationScoped
public class ApplicationsResource
{
  @Inject
  private ConfigStore setupService;

  @Inject
  private ApplicationClientService applicationService;

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public List<IntegrationConfig> listApplications() throws InterruptedException, LoginTCClientException
  {
    // When this mode is zero the loop below stops after the first application, so the list holds
    // at most one entry.
    int state = LogResource.getMode();
    AppConfigSet appConfig = setupService.load();
    // Read the service connection details from our configuration.
    ServiceConfiguration serviceConfig = appConfig.getServiceConfiguration().orElseThrow();
    ApiClient client = applicationService.createClient(
      serviceConfig.getHost(),
      serviceConfig.getApiKey().getValue(),
      appConfig.getSystem().getHttpProxy().orElse(null),
      appConfig.getSystem().getHttpsTrust().orElse(null));

    List<IntegrationConfig> integrations = new ArrayList<>();
    for (Application application : client.getApplications())
    {
      IntegrationConfig config = new IntegrationConfig();
      config.id = application.getId();
      config.name = application.getName();
      config.type = application.getType();
      config.typeDisplayName = application.getTypeDisplayString();
      config.domain = new DomainInfo();
      config.domain.id = application.getDomainId();
      config.domain.name = application.getDomainName();
      try
      {
        // Each application costs two extra remote calls: the domain image is always requested and
        // encoded, while the type icon is an Optional and leaves typeIconImage unset when empty.
        final byte[] domainImageData = client.getApplicationDomainImage(config.id);
        config.domain.image = String.format(formats[0], Base64.getEncoder().encodeToString(domainImageData));
        Optional<byte[]> typeIcon = client.getApplicationTypeIcon(config.id);
        if (typeIcon.isPresent())
        {
          config.typeIconImage = String.format(formats[1], Base64.getEncoder().encodeToString(typeIcon.get()));
        }
      }
      catch (LoginTCClientException | InterruptedException e)
      {
        // Rethrow as unchecked exception.
        throw new RuntimeException(e);
      }
      config.docUrl = application.getDocUrl();
      config.docMessage = application.getDocMessage();
      integrations.add(config);
      if (state == 0)
        break;
    }
    return integrations;
  }

  /**
   * Holds the two templates used for the image fields: index 0 for the domain image and index 1
   * for the type icon.
   */
  private static final String[] formats;

  static
  {
    // Decode the packed string table.
    String[] decoded = new String[2];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    // The packed text is a run of segments: the first has this fixed length, and after each
    // segment one char gives the next segment's length. Each char is XORed with the constant
    // combined with a mask chosen by its position modulo seven, and the decoded strings are
    // interned and stored in order until the packed text is used up.
    char segmentLength = 24;
    int offset = -1;
    while (true)
    {
      offset++;
      char[] data = packed.substring(offset, offset + segmentLength).toCharArray();
      int i = 0;
      do
      {
        int mask;
        switch (i % 7)
        {
        case 0:
          mask = 126;
          break;
        case 1:
          mask = 79;
          break;
        case 2:
          mask = 56;
          break;
        case 3:
          mask = 110;
          break;
        case 4:
          mask = 96;
          break;
        case 5:
          mask = 108;
          break;
        default:
          mask = 85;
          break;
        }
        data[i] = (char) (data[i] ^ (44 ^ mask));
        i++;
      }
      while (i < data.length);
      decoded[count++] = new String(data).intern();
      offset += segmentLength;
      if (offset < packedLength)
      {
        segmentLength = packed.charAt(offset);
        continue;
      }
      break;
    }
    formats = decoded;
  }

}
