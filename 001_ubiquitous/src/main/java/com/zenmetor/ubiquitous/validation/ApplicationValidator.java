package com.zenmetor.ubiquitous.validation;

import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.client.ApiKeyClient;
import com.zenmetor.client.TenantClient;
import com.zenmetor.ubiquitous.api.model.constraints.ValidApplication;
import com.zenmetor.ubiquitous.model.Application;
import com.zenmetor.ubiquitous.config.HttpProxyConfiguration;
import com.zenmetor.ubiquitous.config.HttpsTrustConfiguration;
import com.zenmetor.ubiquitous.config.DirectoryConfiguration2;
import com.zenmetor.ubiquitous.service.ApplicationClientService;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class ApplicationValidator implements ConstraintValidator<ValidApplication, Application> {

    private final DirectoryConfiguration2 configuration;
    private final ApplicationClientService loginTCService;

    public ApplicationValidator(final DirectoryConfiguration2 configuration, final ApplicationClientService loginTCService) {
        this.configuration = configuration;
        this.loginTCService = loginTCService;
    }

    @Override
    public boolean isValid(final Application application, final ConstraintValidatorContext context) {
        final String tenant = configuration.getApiCredentials().orElseThrow().getTenant();
        final String apiKey = configuration.getApiCredentials().orElseThrow().getApiKey().getValue();
        final HttpProxyConfiguration proxy = configuration.getNetwork().getHttpProxy().orElse(null);
        final HttpsTrustConfiguration trustConfiguration = configuration.getNetwork().getHttpsTrust().orElse(null);

        final TenantClient tenantClient = loginTCService.createTenantClient(
            tenant, 
            apiKey,
            proxy, 
            trustConfiguration
        );

        final ApiKeyClient applicationClient = loginTCService.createApplicationClient(
            tenant, 
            application.id, 
            application.apiKey, 
            proxy, 
            trustConfiguration
        );

        try {
            tenantClient.getApplication(application.id);
            applicationClient.getApplication();
        } catch (LoginTCClientException | LoginTCApplicationClientException | InterruptedException e) {
            context.disableDefaultConstraintViolation();
            final String messageTemplate = messages[1];

            context
                .buildConstraintViolationWithTemplate(messageTemplate)
                .addPropertyNode(messages[0])
                .addConstraintViolation();

            context
                .buildConstraintViolationWithTemplate(messageTemplate)
                .addPropertyNode(messages[2])
                .addConstraintViolation();

            return false;
        }

        return true;
    }

    private static final String[] messages;

    // Decodes the encoded string table.
    static {
        final String[] values = new String[3];
        int count = 0;
        final String key = "";
        final int keyLength = key.length();
        char keyc = 2;
        int step = -1;
        while (true) {
            step++;
            final char[] buffer = key.substring(step, step + keyc).toCharArray();
            int bufferIndex = 0;
            do {
                final int indexMask;
                switch (bufferIndex % 7) {
                    case 0:
                        indexMask = 51;
                        break;
                    case 1:
                        indexMask = 96;
                        break;
                    case 2:
                        indexMask = 22;
                        break;
                    case 3:
                        indexMask = 83;
                        break;
                    case 4:
                        indexMask = 127;
                        break;
                    case 5:
                        indexMask = 103;
                        break;
                    default:
                        indexMask = 12;
                        break;
                }
                buffer[bufferIndex] = (char) (buffer[bufferIndex] ^ (54 ^ indexMask));
                bufferIndex++;
            } while (bufferIndex < buffer.length);
            values[count++] = new String(buffer).intern();
            if ((step += keyc) < keyLength) {
                keyc = key.charAt(step);
                continue;
            }
            break;
        }
        messages = values;
    }

}
