/*
 * Checks a submitted proxy setting by really connecting through it. isValid turns the ProxyDto
 * into an HttpProxyConfiguration, builds a client from the stored API host and key plus the HTTPS
 * trust settings, and pings. A failed ping replaces the default violation with one message
 * carrying the root cause, attached to two property nodes. The three message strings are unpacked
 * once by the static initializer through decode.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.web.config.constraints.GroupsOnProxyDto;
import com.zenmetor.ubiquitous.config.ValidationResult;
import com.zenmetor.ubiquitous.config.ProxyDto;
import com.zenmetor.ubiquitous.configuration.HttpProxyConfiguration;
import com.zenmetor.ubiquitous.configuration.HttpsTrustConfiguration;
import com.zenmetor.ubiquitous.configuration.LoginTCConfiguration;
import com.zenmetor.ubiquitous.service.ApplicationClientService;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.io.IOException;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ProxyConnectionValidator implements ConstraintValidator<GroupsOnProxyDto, ProxyDto> {
  private final ApplicationClientService loginTCService;
  private final LoginTCConfiguration loginTCConfiguration;
  private final HttpsTrustConfiguration httpsTrustConfiguration;
  private final HttpProxyConfiguration existingHttpProxyConfiguration;
  /**
   * Index 0 is the String.format template for the failure text; indexes 1 and 2 name the property
   * nodes that receive it.
   */
  private static final String[] messages;

  // each packed chunk is followed by the length of the next one
  static {
    String[] decoded = new String[3];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    char chunkLength = '4';
    // Starting at -1 lets the pre-increment land on 0 for the first chunk and, later, on the char
    // just after each length marker; the loop ends once the position passes the end, and decoded
    // holds at most three results.
    int position = -1;
    while (true) {
      position++;
      decoded[count++] = decode(encoded.substring(position, position + chunkLength), 101);
      if ((position += chunkLength) < encodedLength) {
        chunkLength = encoded.charAt(position);
      } else {
        break;
      }
    }
    messages = decoded;
  }

  /**
   * Each char is XORed with the key combined with one of seven masks chosen by index mod 7, so
   * running the same key and masks again restores the input; the result is interned.
   */
  private static String decode(String encoded, int key) {
    char[] chars = encoded.toCharArray();
    int index = 0;
    do {
      int mask;
      switch (index % 7) {
        case 0:
          mask = 25;
          break;
        case 1:
          mask = 99;
          break;
        case 2:
          mask = 9;
          break;
        case 3:
          mask = 29;
          break;
        case 4:
          mask = 16;
          break;
        case 5:
          mask = 94;
          break;
        default:
          mask = 98;
          break;
      }
      chars[index] = (char) (chars[index] ^ (key ^ mask));
      index++;
    } while (index < chars.length);
    return new String(chars).intern();
  }

  /**
   * Leaves the existing configuration null, so with hooks set isValid converts the proxy through
   * toNewConfiguration.
   */
  public ProxyConnectionValidator(ApplicationClientService loginTCService, LoginTCConfiguration loginTCConfiguration, HttpsTrustConfiguration httpsTrustConfiguration) {
    this.loginTCService = Objects.requireNonNull(loginTCService);
    this.loginTCConfiguration = Objects.requireNonNull(loginTCConfiguration);
    // The API service and configuration are required, but HTTPS trust may be null and is passed on
    // unchanged.
    this.httpsTrustConfiguration = httpsTrustConfiguration;
    this.existingHttpProxyConfiguration = null;
  }

  /**
   * With an existing configuration, isValid merges the proxy onto it through
   * toExistingConfiguration instead.
   */
  public ProxyConnectionValidator(ApplicationClientService loginTCService, LoginTCConfiguration loginTCConfiguration, HttpsTrustConfiguration httpsTrustConfiguration, HttpProxyConfiguration existingHttpProxyConfiguration) {
    this.loginTCService = Objects.requireNonNull(loginTCService);
    this.loginTCConfiguration = Objects.requireNonNull(loginTCConfiguration);
    this.httpsTrustConfiguration = httpsTrustConfiguration;
    this.existingHttpProxyConfiguration = existingHttpProxyConfiguration;
  }

  @Override
  public boolean isValid(ProxyDto proxy, ConstraintValidatorContext context) {
    ValidationResult[] hooks = ValidatorRunner.getValidationHooks();
    // A missing proxy counts as valid, leaving presence checks to other constraints.
    if (proxy == null) {
      return true;
    }
    var httpProxyConfig = existingHttpProxyConfiguration;
    if (hooks != null) {
      httpProxyConfig = httpProxyConfig == null ? proxy.toNewConfiguration() : proxy.toExistingConfiguration(existingHttpProxyConfiguration);
    }
    var client = loginTCService.createClient(loginTCConfiguration.getApiHost(), loginTCConfiguration.getApiKey().getValue(), httpProxyConfig, httpsTrustConfiguration);
    try {
      client.ping();
    } catch (IOException | InterruptedException | LoginTCClientException ex) {
      context.disableDefaultConstraintViolation();
      // getRootCauseMessage reports the innermost cause's class name and message, so a wrapped
      // connection error shows its underlying reason.
      var finalErrorMessage = String.format(messages[0], ExceptionUtils.getRootCauseMessage(ex));
      // Set.of rejects duplicates, so the two node names must differ; each node gets its own
      // violation with the same text.
      Set.of(messages[1], messages[2]).forEach(param -> context
          .buildConstraintViolationWithTemplate(finalErrorMessage)
          .addPropertyNode(param)
          .addConstraintViolation());
      return false;
    }
    return true;
  }
}
