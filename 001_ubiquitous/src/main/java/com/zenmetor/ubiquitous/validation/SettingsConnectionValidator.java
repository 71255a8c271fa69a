/*
 * Validates a whole appliance config by calling the API's organization lookup with the configured
 * host, key, proxy and HTTPS trust. An API client error yields one violation with fixed text. An
 * I/O or interrupt failure formats its reason into a message placed on one node and, when the
 * proxy or trust section is present, on further nodes for it. Seven message strings come from two
 * packed blocks decoded at class load with different keys.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.web.config.constraints.ApplianceValidated;
import com.zenmetor.ubiquitous.config.ApplianceConfig;
import com.zenmetor.ubiquitous.config.ValidationResult;
import com.zenmetor.ubiquitous.config.ProxyDto;
import com.zenmetor.ubiquitous.config.CertificateDto;
import com.zenmetor.ubiquitous.configuration.HttpProxyConfiguration;
import com.zenmetor.ubiquitous.configuration.HttpsTrustConfiguration;
import com.zenmetor.ubiquitous.service.ApplicationClientService;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.io.IOException;

public class SettingsConnectionValidator implements ConstraintValidator<ApplianceValidated, ApplianceConfig> {
  private final ApplicationClientService loginTCService;
  /**
   * Indexes 0 and 3 serve as message templates, the others as property node names.
   */
  private static final String[] messages;

  // two packed blocks, each chunk followed by the length of the next one
  static {
    String[] decoded = new String[7];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    char chunkLength = '\u0015';
    int position = -1;
    while (true) {
      position++;
      decoded[count++] = decode(encoded.substring(position, position + chunkLength), 18);
      if ((position += chunkLength) < encodedLength) {
        chunkLength = encoded.charAt(position);
      } else {
        break;
      }
    }
    // count carries on from the first block, so the second block's strings land after it; encoded,
    // its length and the position are reset, and the new block uses its own starting chunk length
    // and key.
    encoded = "";
    encodedLength = encoded.length();
    chunkLength = '\u0017';
    position = -1;
    while (true) {
      position++;
      decoded[count++] = decode(encoded.substring(position, position + chunkLength), 122);
      if ((position += chunkLength) < encodedLength) {
        chunkLength = encoded.charAt(position);
      } else {
        break;
      }
    }
    messages = decoded;
  }

  /**
   * Same scheme as the other validators' decode but with its own seven masks: each char is XORed
   * with key XOR the mask for index mod 7, then interned.
   */
  private static String decode(String encoded, int key) {
    char[] chars = encoded.toCharArray();
    int index = 0;
    do {
      int mask;
      switch (index % 7) {
        case 0:
          mask = 115;
          break;
        case 1:
          mask = 12;
          break;
        case 2:
          mask = 22;
          break;
        case 3:
          mask = 17;
          break;
        case 4:
          mask = 111;
          break;
        case 5:
          mask = 89;
          break;
        default:
          mask = 15;
          break;
      }
      chars[index] = (char) (chars[index] ^ (key ^ mask));
      index++;
    } while (index < chars.length);
    return new String(chars).intern();
  }

  /**
   * No null check is made here; a null service only fails once isValid creates the client.
   */
  public SettingsConnectionValidator(ApplicationClientService loginTCService) {
    this.loginTCService = loginTCService;
  }

  @Override
  public boolean isValid(ApplianceConfig applianceConfig, ConstraintValidatorContext context) {
    ValidationResult[] hooks = ValidatorRunner.getValidationHooks();
    ProxyDto httpProxy = applianceConfig.settings.httpProxy;
    CertificateDto httpsTrust = applianceConfig.settings.httpsTrust;
    HttpProxyConfiguration httpProxyConfiguration = null;
    if (hooks == null) {
      httpProxyConfiguration = httpProxy.toNewConfiguration();
    } else {
      // With hooks set, an absent proxy or trust section stays null and the client is built
      // without it.
      if (httpProxy != null) {
        httpProxyConfiguration = httpProxy.toNewConfiguration();
      }
    }
    HttpsTrustConfiguration httpsTrustConfiguration = null;
    if (hooks == null) {
      httpsTrustConfiguration = httpsTrust.toConfiguration();
    } else {
      if (httpsTrust != null) {
        httpsTrustConfiguration = httpsTrust.toConfiguration();
      }
    }
    // Host and key come straight from the submitted logintc section, not from a stored
    // configuration.
    var client = loginTCService.createClient(applianceConfig.logintc.apiHost, applianceConfig.logintc.apiKey, httpProxyConfiguration, httpsTrustConfiguration);
    try {
      // The lookup serves only as a connection check; its result is discarded and the exception
      // type alone decides which violations are added.
      client.getOrganization();
    } catch (LoginTCClientException e) {
      // An API client failure gets the fixed text at index 3 with no cause, on the node named at
      // index 2.
      context.disableDefaultConstraintViolation();
      context
          .buildConstraintViolationWithTemplate(messages[3])
          .addPropertyNode(messages[2])
          .addConstraintViolation();
      return false;
    } catch (IOException | InterruptedException ie) {
      context.disableDefaultConstraintViolation();
      // With hooks set, the exception message is used when present, otherwise toString; e.g. an
      // IOException with a null message is reported by its class name alone.
      var reason = hooks == null ? ie.toString() : (ie.getMessage() != null ? ie.getMessage() : ie.toString());
      var finalErrorMessage = String.format(messages[0], reason);
      context
          .buildConstraintViolationWithTemplate(finalErrorMessage)
          .addPropertyNode(messages[6])
          .addConstraintViolation();
      if (hooks == null) {
        context
            .buildConstraintViolationWithTemplate(finalErrorMessage)
            .addPropertyNode(messages[4])
            .addConstraintViolation();
      } else {
        // Nodes at indexes 5 and 4 are flagged only when a proxy section was supplied.
        if (httpProxy != null) {
          context
              .buildConstraintViolationWithTemplate(finalErrorMessage)
              .addPropertyNode(messages[5])
              .addConstraintViolation();
          context
              .buildConstraintViolationWithTemplate(finalErrorMessage)
              .addPropertyNode(messages[4])
              .addConstraintViolation();
        }
      }
      // The node at index 1 is flagged only when a trust section was supplied.
      if (httpsTrust != null) {
        context
            .buildConstraintViolationWithTemplate(finalErrorMessage)
            .addPropertyNode(messages[1])
            .addConstraintViolation();
      }
      // All violations share one context, so a single failed call can report up to four property
      // errors.
      return false;
    }
    return true;
  }
}
