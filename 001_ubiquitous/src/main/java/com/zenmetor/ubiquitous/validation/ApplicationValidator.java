/*
 * Checks an application against the remote service by building two clients from shared connection
 * settings and asking each for the application. One client uses the tenant-wide API key from
 * configuration and the other the application's own id and key. The application is valid only if
 * both lookups return without a client error or interruption. Otherwise the default violation is
 * replaced by two property-level violations that share one message template. Message text and
 * property names come from a string table built once in the static initializer.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCClient;
import com.zenmetor.ubiquitous.api.model.constraints.ValidApplication;
import com.zenmetor.ubiquitous.model.Application;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class ApplicationValidator implements ConstraintValidator<ValidApplication, Application> {

    private final UbiquitousConfig configuration;
    /**
     * Builds both clients through an overloaded createExchange: the four-argument form yields a
     * tenant client and the six-argument form an application client.
     */
    private final ExchangeFactory loginTCService;

    public ApplicationValidator(final UbiquitousConfig configuration, final ExchangeFactory loginTCService) {
        this.configuration = configuration;
        this.loginTCService = loginTCService;
    }

    @Override
    public boolean isValid(final Application application, final ConstraintValidatorContext context) {
        // orElseThrow means a missing getLoginTc() section raises NoSuchElementException out of
        // validation instead of returning false; the section is read twice, once for host and once
        // for key.
        final String apiHost = configuration.getLoginTc().orElseThrow().getApiHost();
        final String apiKey = configuration.getLoginTc().orElseThrow().getApiKey().asString();
        // Proxy and trust settings are optional and are passed on as null when absent.
        final HttpProxy proxy = configuration.getSettings().getHttpProxy().orElse(null);
        final HttpTrust trustConfiguration = configuration.getSettings().getHttpTrust().orElse(null);

        final LoginTCClient tenantClient = loginTCService.createExchange(
            apiHost, 
            apiKey,
            proxy, 
            trustConfiguration
        );

        // Uses the same host, proxy and trust as the tenant client but authenticates with the
        // application's own id and key, so a wrong key fails here even when the id exists for the
        // tenant.
        final LoginTCApplicationClient applicationClient = loginTCService.createExchange(
            apiHost, 
            application.id, 
            application.apiKey, 
            proxy, 
            trustConfiguration
        );

        // The tenant lookup runs first; if it throws, the application-level call is skipped and
        // both violations are still reported. Return values are ignored, so only whether a call
        // throws decides the result.
        try {
            tenantClient.getApplication(application.id);
            applicationClient.getApplication();
        } catch (LoginTCClientException | LoginTCApplicationClientException | InterruptedException e) {
            // Turned off only on failure, so the bean-level message never appears next to the
            // property violations.
            context.disableDefaultConstraintViolation();
            final String messageTemplate = messages[1];

            // Entries 0 and 2 of the table name the two properties that receive the violation,
            // both with the template from entry 1.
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

    /**
     * Three interned strings filled by the static block: entry 1 is the template, entries 0 and 2
     * are property names.
     */
    private static final String[] messages;

    // Decodes the encoded string table.
    static {
        // Each string is a run of characters in key; the first run is 2 chars long from index 0,
        // and the char right after a run gives the next run's length, which is why step is bumped
        // by one at the loop top.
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
                // The XOR value is 54 ^ mask, with the mask picked by position mod 7: position 0
                // uses 54 ^ 51 = 5 and position 1 uses 54 ^ 96 = 86.
                buffer[bufferIndex] = (char) (buffer[bufferIndex] ^ (54 ^ indexMask));
                bufferIndex++;
            } while (bufferIndex < buffer.length);
            values[count++] = new String(buffer).intern();
            // Example: after the first run step is 0 + 2 = 2; if 2 < keyLength, key.charAt(2)
            // becomes the next length and the next run starts at 3. The loop ends once that index
            // reaches the end of key.
            if ((step += keyc) < keyLength) {
                keyc = key.charAt(step);
                continue;
            }
            break;
        }
        messages = values;
    }

}
