/*
 * Exposes a POST endpoint that sends a support request to a remote service through an exchange
 * built by ExchangeFactory. The endpoint requires authorisation and a completed connector setup.
 * submitSupportRequest validates the request and reads the proxy and trust settings from
 * ConfigurationStore. It then hands the field map from buildSupportFields to the exchange.
 * buildSupportFields adds system health, the appliance version, the phone number and an optional
 * configuration snapshot, each only when the request asks for it. All field names and message
 * templates come from one shared table of decoded constants, so reordering that table changes
 * every lookup.
 */
package com.zenmetor.ubiquitous.setup;

import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.model.DefaultSettings;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.model.SupportRequest;
import com.zenmetor.ubiquitous.model.SystemHealth;
import com.zenmetor.ubiquitous.api.model.group.SupportRequestChecks;
import com.zenmetor.ubiquitous.validation.ConstraintValidatorRunner;
import com.zenmetor.ubiquitous.api.diagnostics.SystemDiagnostics;
import com.zenmetor.ubiquitous.config.LoginTcConfig;
import com.zenmetor.ubiquitous.config.Settings;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.ldap.Appliance;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.ldap.ByteSink;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@Authorized
@ConnectorSetupComplete
@ApplicationScoped
@Path("support")
public class SupportResource {

    /**
     * Holds 24 decoded constants drawn from two packed parts; the index continues across the
     * parts.
     */
    private static final String[] strings;

    // Decodes the two packed string parts of this class.
    static {
        // Each chunk is XORed with a key picked by position modulo 7 and combined with the current
        // seed. After the first part runs out, the loop switches to the second part with its own
        // length and seed. The lastPart flag limits the loop to exactly two parts.
        final String[] decoded = new String[24];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = '\u0016';
        int offset = -1;
        int seed = 58;
        boolean lastPart = false;

        while (true) {
            offset++;
            final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;

            do {
                final int key;
                switch (pos % 7) {
                    case 0:
                        key = 91;
                        break;
                    case 1:
                        key = 79;
                        break;
                    case 2:
                        key = 43;
                        break;
                    case 3:
                        key = 2;
                        break;
                    case 4:
                        key = 72;
                        break;
                    case 5:
                        key = 102;
                        break;
                    default:
                        key = 58;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (seed ^ key));
                pos++;
            } while (pos < chars.length);

            decoded[count++] = new String(chars).intern();

            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            // The second part has its own chunk length and seed.
            lastPart = true;
            packed = "";
            packedLength = "".length();
            chunkLength = '\t';
            offset = -1;
            seed = 26;
        }

        strings = decoded;
    }

    @Inject
    private ByteSink randomSource;

    @Inject
    private ConfigurationStore configService;

    @Inject
    private ExchangeFactory clientProvider;

    @Inject
    private Appliance appliance;

    /**
     * Submits a support ticket, attaching diagnostics if requested.
     * 
     * @param request The request.
     * @return The default appliance settings or an error.
     */
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response submitSupportRequest(final SupportRequest request) {
        // Only constraints in the SupportRequestChecks group are checked; any violation returns a
        // 400 before configuration is read.
        final var validationResult = new ConstraintValidatorRunner().validate(request, SupportRequestChecks.class);
        final HttpProxy proxyConfiguration;

        if (validationResult.isEmpty()) {
            // A missing proxy or trust setting becomes null and is passed on to createExchange as
            // null.
            proxyConfiguration = configService.getConfig().getSettings().getHttpProxy().orElse(null);
        } else {
            return Response.status(Status.BAD_REQUEST).entity(Result.fromViolations(validationResult)).build();
        }

        final HttpTrust trustConfiguration = configService.getConfig().getSettings().getHttpTrust().orElse(null);

        // Only client, I/O and interrupt failures become a 500 with a constant message. Runtime
        // exceptions, including one from buildSupportFields, are not caught here.
        try {
            this.clientProvider
                    .createExchange(strings[17], proxyConfiguration, trustConfiguration)
                    .postSupportRequest(buildSupportFields(request), randomSource);
        } catch (LoginTCClientException | IOException | InterruptedException e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(strings[14]).build();
        }

        // A successful submission replies with DefaultSettings, not with anything returned by the
        // remote service.
        return Response.status(Status.OK).entity(new DefaultSettings()).build();
    }

    private Map<String, String> buildSupportFields(final SupportRequest request) {
        // Placeholder system info, replaced only when the request asks for status.
        var systemInfo = strings[13];

        if (request.status) {
            // orElseThrow makes the status branch fail when no LoginTC configuration is present.
            final LoginTcConfig apiConfig = this.configService.getConfig().getLoginTc().orElseThrow();
            final String host = apiConfig.getApiHost();
            final SystemHealth health = SystemDiagnostics.getStatus(configService, clientProvider, appliance);

            // Four template lines are joined by newlines with no trailing newline. A null cpu
            // reading is replaced by constant 1; null memory and disk readings are replaced by
            // constant 6.
            systemInfo = new StringBuilder()
                    .append(String.format(strings[7], host, health.connectivity.nominal)).append("\n")
                    .append(String.format(strings[12], (health.cpu == null) ? strings[1] : health.cpu.nominal)).append("\n")
                    .append(String.format(strings[5], (health.memory == null) ? strings[6] : health.memory.nominal)).append("\n")
                    .append(String.format(strings[18], (health.disk == null) ? strings[6] : health.disk.nominal)).toString();
        }

        String version = strings[8];

        if (request.version) {
            version = String.format(strings[21], this.appliance.getVersion());
        }

        // The version and the phone number share the same default constant. A phone number that is
        // null, empty or only whitespace keeps that default.
        String phone = strings[8];

        if (request.phoneNumber != null && !request.phoneNumber.isBlank()) {
            phone = request.phoneNumber;
        }

        // Six fields are always sent. The snapshot field below is added only when supportSnapshot
        // is set.
        final Map<String, String> body = new HashMap<>();
        body.put(strings[23], request.issue);
        body.put(strings[4], request.description);
        body.put(strings[11], systemInfo);
        body.put(strings[16], version);
        body.put(strings[15], request.email);
        body.put(strings[9], phone);

        if (request.supportSnapshot) {
            final Settings settings = this.configService.getConfig().getSettings();

            final StringBuilder sb = new StringBuilder();
            // The running flag picks between two constants. The syslog host line is added only
            // when syslog is configured, so it is never read from an empty value.
            sb.append(String.format(strings[3], (this.appliance.isRunning()) ? strings[22] : strings[10])).append("\n");
            sb.append(String.format(strings[19], settings.getSyslog().isPresent())).append("\n");

            if (settings.getSyslog().isPresent()) {
                sb.append(String.format(strings[20], settings.getSyslog().get().getHost())).append("\n");
            }

            sb.append(String.format(strings[0], settings.getHttpProxy().isPresent())).append("\n");

            // The serial number follows a blank line and is added only while the appliance is
            // running.
            if (this.appliance.isRunning()) {
                sb.append("\n");
                sb.append(this.appliance.getSerialNumber()).append("\n");
            }

            body.put(strings[2], sb.toString());
        }

        return body;
    }

}
