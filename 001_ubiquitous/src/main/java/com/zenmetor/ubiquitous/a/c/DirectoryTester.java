/*
 * Checks a username and password against the configured directory and returns a Result: a
 * DefaultSettings on success, or a MessageResult describing the failure. The test method picks a
 * path by directory type. Plain LDAP and RADIUS configurations go straight to testLdapDirectory or
 * testRadiusDirectory. The two fallback kinds try their primary and move to the backup only when
 * the primary throws. Log and result texts come from a table decoded once at class initialisation,
 * which also creates the logger.
 */
package com.zenmetor.ubiquitous.a.c;

import com.zenmetor.ubiquitous.model.MessageResult;
import com.zenmetor.ubiquitous.model.DefaultSettings;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.ldap.ReporterFactory;
import com.zenmetor.ubiquitous.ldap.LdapException;
import com.zenmetor.ubiquitous.ldap.RadiusClientFactory;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.FallbackDirectory;
import com.zenmetor.ubiquitous.config.FallbackDirectoryRef2;
import com.zenmetor.ubiquitous.config.LdapDirectory;
import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.crypto.RandomHexGenerator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.aaa4j.radius.client.RadiusClientException;
import org.aaa4j.radius.core.attribute.StringData;
import org.aaa4j.radius.core.attribute.TextData;
import org.aaa4j.radius.core.attribute.attributes.MessageAuthenticator;
import org.aaa4j.radius.core.attribute.attributes.UserName;
import org.aaa4j.radius.core.attribute.attributes.UserPassword;
import org.aaa4j.radius.core.packet.packets.AccessAccept;
import org.aaa4j.radius.core.packet.packets.AccessRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public final class DirectoryTester {

  /**
   * Assigned in the static block only after the message table is built, because the logger name is
   * taken from that table.
   */
  private static final Logger logger;

  private final Directory directory;
  private final ReporterFactory ldapConnectionFactory;
  private final RadiusClientFactory radiusClientFactory;

  public DirectoryTester(Directory directory, ReporterFactory ldapConnectionFactory,
      RadiusClientFactory radiusClientFactory) {
    // All three collaborators are rejected when null here, so the test paths never check them
    // again.
    this.directory = Objects.requireNonNull(directory);
    this.ldapConnectionFactory = Objects.requireNonNull(ldapConnectionFactory);
    this.radiusClientFactory = Objects.requireNonNull(radiusClientFactory);
  }

  public Result test(String username, String password) {
    try {
      // Tags every log line of this call with a fresh hex value so one test can be followed in the
      // logs; the finally block clears the whole MDC for the thread, including any other entries.
      MDC.put(MESSAGES[8], RandomHexGenerator.nextHex());
      logger.info(MESSAGES[10], username);
      Directory directory = Objects.requireNonNull(this.directory);
      return switch (directory) {
        case LdapDirectory ldapDirectory -> {
          try {
            yield testLdapDirectory(ldapDirectory, username, password);
          } catch (LdapException e) {
            logger.debug(MESSAGES[23], username);
            yield new MessageResult(String.format(MESSAGES[3], e.getMessage()));
          }
        }
        // Only an LdapException from the primary moves on to the backup; a primary that answers
        // but rejects the credentials returns that failure without contacting the backup.
        case FallbackDirectory hybridDirectory -> {
          try {
            logger.debug(MESSAGES[21], hybridDirectory.getPrimary().getName());
            yield testLdapDirectory(hybridDirectory.getPrimary(), username, password);
          } catch (LdapException e) {
            // Logged at error with the exception so a primary outage stays visible even when the
            // backup succeeds.
            logger.error(MESSAGES[11], hybridDirectory.getPrimary().getName(), e);
            try {
              logger.debug(MESSAGES[2], hybridDirectory.getBackup().getName());
              yield testLdapDirectory(hybridDirectory.getBackup(), username, password);
            } catch (LdapException ex) {
              logger.debug(MESSAGES[4], username);
              yield new MessageResult(String.format(MESSAGES[7], ex.getMessage()));
            }
          }
        }
        case ClientConfig radiusDirectory -> {
          try {
            yield testRadiusDirectory(radiusDirectory, username, password);
          } catch (RadiusClientException e) {
            logger.debug(MESSAGES[16], username);
            yield new MessageResult(String.format(MESSAGES[7], e.getMessage()));
          }
        }
        // Same fallback rule as the LDAP pair, but triggered by RadiusClientException.
        case FallbackDirectoryRef2 hybridDirectory -> {
          try {
            logger.debug(MESSAGES[9], hybridDirectory.getPrimary().getName());
            yield testRadiusDirectory(hybridDirectory.getPrimary(), username, password);
          } catch (RadiusClientException e) {
            logger.error(MESSAGES[20], hybridDirectory.getPrimary().getName(), e);
            try {
              logger.debug(MESSAGES[0], hybridDirectory.getBackup().getName());
              yield testRadiusDirectory(hybridDirectory.getBackup(), username, password);
            } catch (RadiusClientException ex) {
              logger.debug(MESSAGES[14], username);
              yield new MessageResult(String.format(MESSAGES[7], ex.getMessage()));
            }
          }
        }
        // Any Directory subtype other than the four handled above ends here.
        default -> throw new IllegalStateException();
      };
    } finally {
      MDC.clear();
    }
  }

  private Result testLdapDirectory(LdapDirectory directory, String username,
      String password) throws LdapException {
    // Try-with-resources closes the connection even when authenticate throws, and an LdapException
    // from connecting or authenticating reaches test so it can fall back.
    try (final var connection = ldapConnectionFactory.createReporter(directory,
        logger).connect()) {
      final var authenticated = connection.authenticate(username, password);
      if (authenticated) {
        logger.debug(MESSAGES[5], username);
        return new DefaultSettings();
      } else {
        logger.debug(MESSAGES[13], username);
        return new MessageResult(String.format(MESSAGES[19], username));
      }
    }
  }

  private Result testRadiusDirectory(ClientConfig directory, String username,
      String password) throws RadiusClientException {
    final var client = radiusClientFactory.createClient(directory);
    final List attributes = new ArrayList<>();
    // When configured, the Message-Authenticator attribute is added before the user attributes, so
    // it is the first attribute in the request.
    if (directory.useMessageAuthenticator()) {
      logger.debug(MESSAGES[22]);
      attributes.add(new MessageAuthenticator());
    }
    attributes.add(new UserName(new TextData(username)));
    // The password is sent as its UTF-8 bytes.
    attributes.add(new UserPassword(new StringData(
        password.getBytes(StandardCharsets.UTF_8))));
    final var packet = client.send(new AccessRequest(attributes));
    // This check runs before the packet type is examined, so a response without a
    // Message-Authenticator fails even when it is an AccessAccept.
    if (directory.verifyMessageAuthenticator()) {
      final var messageAuthenticatorIsEmpty = packet.getAttribute(
          MessageAuthenticator.class).isEmpty();
      if (messageAuthenticatorIsEmpty) {
        logger.warn(MESSAGES[6]);
        return new MessageResult(MESSAGES[12]);
      }
    }
    // Any response type other than AccessAccept counts as a failed login.
    if (packet instanceof AccessAccept) {
      logger.debug(MESSAGES[15], username);
      return new DefaultSettings();
    } else {
      logger.debug(MESSAGES[1], username);
      return new MessageResult(String.format(MESSAGES[17], username));
    }
  }

  private static final String[] MESSAGES;

  // Decodes the message table from two packed, length-prefixed strings.
  static {
    // Holds 24 entries, matching the indices 0 to 23 used above.
    final String[] decoded = new String[24];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    // Length of the first chunk; each later chunk length is read from the character that precedes
    // that chunk.
    char chunkLength = '"';
    // Starts at -1 so that the increment at the top of the loop lands on position 0; for later
    // chunks the same increment skips the length character.
    int offset = -1;
    int key = 68;
    boolean lastPacked = false;
    while (true) {
      offset++;
      final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int index = 0;
      // The do-while decodes at least one character, so every chunk is expected to be non-empty.
      do {
        final int mask;
        // The mask repeats every 7 characters, counted from the start of each chunk.
        switch (index % 7) {
          case 0:
            mask = 5;
            break;
          case 1:
            mask = 32;
            break;
          case 2:
            mask = 118;
            break;
          case 3:
            mask = 39;
            break;
          case 4:
            mask = 43;
            break;
          case 5:
            mask = 119;
            break;
          default:
            mask = 26;
            break;
        }
        // For example, with key 68, position 0 is XORed with 68^5 = 65 and position 1 with 68^32 =
        // 100.
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      // Moves past the decoded chunk; if characters remain, the next one is the length of the
      // following chunk.
      if ((offset += chunkLength) < packedLength) {
        chunkLength = packed.charAt(offset);
        continue;
      }
      if (lastPacked) {
        break;
      }
      // Switches to the second packed string with its own first length and key 58; lastPacked
      // makes the loop stop once that string is used up.
      packed = "";
      packedLength = "".length();
      chunkLength = '\'';
      offset = -1;
      key = 58;
      lastPacked = true;
    }
    MESSAGES = decoded;
    // Must come after MESSAGES is set, since the logger name is one of the decoded entries.
    logger = LoggerFactory.getLogger(MESSAGES[18]);
  }
}
