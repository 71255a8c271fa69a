/*
 * Authenticates a username and password against a RADIUS server and returns SUCCESS, FAILURE or
 * INCONCLUSIVE. authenticate hands a lambda to retrier.get, which supplies a ServerConfig. The
 * lambda builds an Access-Request, sends it with a client from the factory and checks the
 * Message-Authenticator requirement. It then copies reply attributes and any challenge State onto
 * the AuthRequest and maps the reply packet type to an outcome. Type matching on packets and
 * subjects goes through typeSwitch call sites that are linked on first use and kept in the shared
 * CallSiteLink array. The static initializer builds the messages table, which log texts and the
 * logger name are read from.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.config.Identity;
import com.zenmetor.ubiquitous.config.Profile;
import com.zenmetor.ubiquitous.config.ServerConfig;
import com.zenmetor.ubiquitous.config.Settings;
import com.zenmetor.ubiquitous.config.Subject;
import com.zenmetor.ubiquitous.auth.AuthenticationException;
import com.zenmetor.ubiquitous.auth.AuthRequest;
import com.zenmetor.ubiquitous.auth.RadiusClientFactory;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.runtime.SwitchBootstraps;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.aaa4j.radius.client.RadiusClient;
import org.aaa4j.radius.client.RadiusClientException;
import org.aaa4j.radius.core.attribute.Attribute;
import org.aaa4j.radius.core.attribute.AttributeType;
import org.aaa4j.radius.core.attribute.StringData;
import org.aaa4j.radius.core.attribute.TextData;
import org.aaa4j.radius.core.attribute.attributes.MessageAuthenticator;
import org.aaa4j.radius.core.attribute.attributes.State;
import org.aaa4j.radius.core.attribute.attributes.UserName;
import org.aaa4j.radius.core.attribute.attributes.UserPassword;
import org.aaa4j.radius.core.packet.Packet;
import org.aaa4j.radius.core.packet.packets.AccessAccept;
import org.aaa4j.radius.core.packet.packets.AccessChallenge;
import org.aaa4j.radius.core.packet.packets.AccessReject;
import org.aaa4j.radius.core.packet.packets.AccessRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link Authenticator} that sends credentials over RADIUS.
 */
final class RadiusAuthenticator2 implements Authenticator {
  /**
   * Assigned last in the static block, because the logger name is read from messages[13].
   */
  private static final Logger LOG;
  /**
   * Reply attribute types (State and Message-Authenticator) that the reply-attribute filter tests
   * against.
   */
  private static final Set<AttributeType> excludedAttributeTypes;
  /**
   * Sixteen log texts read at fixed indexes, filled once by the static block.
   */
  private static final String[] messages;

  /**
   * Built from the cache settings; authenticate does all of its work inside this object's get
   * call, which passes in the ServerConfig.
   */
  private final ValueCache<AuthOutcome, ServerConfig> retrier;
  private final RadiusClientFactory clientFactory;

  RadiusAuthenticator2(Settings settings, RadiusClientFactory clientFactory) {
    this.clientFactory = clientFactory;
    this.retrier = ValueCache.create(settings.getCacheSettings());
  }

  /**
   * Sends the credentials to the RADIUS server and maps the reply to an outcome.
   * Reply attributes and a challenge state are copied to the request.
   *
   * @throws AuthenticationException if the credentials could not be sent.
   * @return the outcome of the send.
   */
  @Override
  public AuthOutcome authenticate(AuthRequest request, String username, String password)
      throws AuthenticationException {
    // Each run of the lambda opens its own client in try-with-resources, so the client is closed
    // on every return and on a thrown exception.
    return retrier.get(request, batch -> {
        // Read once per run; when it is non-null, no attributes are added and the request is sent
        // with an empty attribute list.
        String[] stringTable = RadiusChallengeAuthenticator.getStringTable();
        LOG.debug(messages[0], batch.getUserName(), batch.getServer());

        try (final RadiusClient client = clientFactory.createClient(batch)) {
          final List<Attribute> attributes = new ArrayList<>();
          // flag first holds whether Message-Authenticator is enabled, then is reused for whether
          // the password is empty; a Message-Authenticator attribute is added ahead of the user
          // name.
          boolean flag = batch.isMessageAuthenticatorEnabled();
          if (stringTable == null) {
            if (flag) {
              LOG.debug(messages[12]);
              attributes.add(new MessageAuthenticator());
            }
            attributes.add(new UserName(new TextData(username)));
            // Example: password "" gives flag true, so the User-Password attribute below is left
            // out; "secret" gives flag false and its UTF-8 bytes are sent.
            flag = password.isEmpty();
          }
          if (stringTable == null) {
            if (!flag)
              attributes.add(new UserPassword(new StringData(password.getBytes(StandardCharsets.UTF_8))));
            // Extra attributes from the request are appended after the credentials, so they come
            // last in the packet.
            attributes.addAll(request.getExtraAttributes()); // Pass extra attributes to authentication
          }
          final AccessRequest accessRequest = new AccessRequest(attributes);
          LOG.debug(messages[9], describeCredentialKind(batch), describeAuthMethod(batch), batch.getServer(),
              batch.getPort());
          // A send failure surfaces as RadiusClientException, caught at the end of the lambda and
          // wrapped.
          Packet accessPacket = client.send(accessRequest);
          Packet packet = accessPacket;

          boolean requiresMsgAuth = batch.isMessageAuthRequired();
          // With stringTable null and the check required, this is true only when the reply lacks
          // the attribute; otherwise it equals the requirement flag itself.
          boolean isMsgAuthEmpty = stringTable == null && requiresMsgAuth
              ? packet.getAttribute(MessageAuthenticator.class).isEmpty()
              : requiresMsgAuth;

          // Returns FAILURE before any reply attributes or State are copied to the request.
          if (isMsgAuthEmpty) {
            LOG.warn(messages[14]);
            LOG.debug(messages[7], username);
            return AuthOutcome.FAILURE;
          }
          // Passing the response attributes to the request.
          request.setReplyAttributes(
            packet.getAttributes().stream().filter(attribute -> {
              // With a null table, attributes in the excluded set are dropped: a reply holding
              // State plus one other attribute passes on only the other one. With a non-null
              // table, only excluded types are kept.
              String[] table = RadiusChallengeAuthenticator.getStringTable();
              boolean excluded = excludedAttributeTypes.contains(attribute.getType());
              return table == null ? !excluded : excluded;
            }).toList());

          // State is read before the type switch so the challenge branch can store it.
          Optional<State> requestState = packet.getAttribute(State.class);
          // A null reply throws NullPointerException here rather than reaching the type switch.
          Objects.requireNonNull((Object) accessPacket);
          packet = accessPacket;
          if (stringTable == null) {
            // typeSwitch returns the index of the first matching label in the order AccessAccept,
            // AccessReject, AccessChallenge. That gives 0 for accept, 1 for reject and 2 for
            // challenge; an unmatched packet gives 3 and falls through.
            switch (matchPacketType(packet, 0)) {
              case 0 -> {
                AccessAccept accessAccept = (AccessAccept) packet;
                LOG.debug(messages[3]);
                return AuthOutcome.SUCCESS;
              }
              case 2 -> {
                AccessChallenge challengeAuth = (AccessChallenge) packet;
                LOG.debug(messages[11]);
                // Passing state to the request.
                if (requestState.isPresent()) {
                  // The State data is cast to StringData, and its bytes are kept on the request
                  // for the next round of the challenge.
                  StringData stringData = (StringData) requestState.get().getData();
                  byte[] stateValue = stringData.getValue();
                  request.setState(stateValue);
                }
                // A challenge is neither accept nor reject, so the caller gets INCONCLUSIVE and
                // holds the State on the request.
                return AuthOutcome.INCONCLUSIVE;
              }
              case 1 -> {
                AccessReject accessReject = (AccessReject) packet;
                LOG.debug(messages[6]);
                LOG.debug(messages[1], username);
                return AuthOutcome.FAILURE;
              }
            }
            // Any other packet type logs its code and ends as FAILURE.
            LOG.debug(messages[10], packet.getCode());
            LOG.debug(messages[1], username);
          }
          // Also reached whenever stringTable is non-null, whatever the reply.
          return AuthOutcome.FAILURE;
        } catch (RadiusClientException e) {
          LOG.debug(messages[1], username);
          // Wraps the client failure with messages[5] and keeps it as the cause.
          throw new AuthenticationException(messages[5], e);
        }
      });
  }

  /**
   * Returns a log description depending on whether the subject is an identity
   * or a profile.
   */
  private static String describeCredentialKind(ServerConfig batch) {
    // Subject must be non-null, or requireNonNull throws.
    Subject subject = batch.getSubject();
    Objects.requireNonNull((Object) subject);
    String[] stringTable = RadiusChallengeAuthenticator.getStringTable();
    if (stringTable == null) {
      // Index 0 is Identity and 1 is Profile. Case 1 leaves the switch and reaches the Profile
      // cast below, and any other type throws MatchException.
      switch (matchSubjectForCredential(subject, 0)) {
        case 0 -> {
          Identity identity = (Identity) subject;
          return messages[4];
        }
        case 1 -> {
        }
        default -> throw new MatchException(null, null);
      }
    }
    Profile profile = (Profile) subject;
    return messages[15];
  }

  /**
   * Returns a log description depending on whether the subject is an identity
   * or a profile.
   */
  private static String describeAuthMethod(ServerConfig batch) {
    // Same shape as describeCredentialKind, but picks messages[8] for an Identity and messages[2]
    // for a Profile.
    String[] stringTable = RadiusChallengeAuthenticator.getStringTable();
    Subject subject = batch.getSubject();
    Objects.requireNonNull((Object) subject);
    if (stringTable == null) {
      switch (matchSubjectForMethod(subject, 0)) {
        case 0 -> {
          Identity identity = (Identity) subject;
          return messages[8];
        }
        case 1 -> {
        }
        default -> throw new MatchException(null, null);
      }
    }
    Profile profile = (Profile) subject;
    return messages[2];
  }

  /**
   * On the first call, links a typeSwitch call site with labels Identity and Profile into slot 0,
   * then invokes it with the selector and start index n. A LinkageError raised while linking is
   * stored and rethrown on every later call.
   */
  private static int matchSubjectForCredential(Object object, int n) {
    CallSiteLink callSiteLink = CallSiteLink.cells.get(0);
    if (callSiteLink == null) {
      try {
        callSiteLink = CallSiteLink.keep(0,
          CallSiteLink.site(RadiusAuthenticator2.typeSwitchHandle(), MethodHandles.lookup(), "typeSwitch",
            RadiusAuthenticator2.switchSiteType(), Identity.class, Profile.class),
          null);
      } catch (LinkageError linkageError) {
        callSiteLink = CallSiteLink.keep(0, null, linkageError);
      }
    }
    try {
      // invokeExact needs the exact (Object,int)int type, which site already checked against
      // switchSiteType.
      return (int) ((CallSite) callSiteLink.get()).getTarget().invokeExact(object, n);
    } catch (Throwable throwable) {
      // Rethrows any throwable unchanged, including checked ones, without wrapping.
      throw CallSiteLink.pass(throwable);
    }
  }

  /**
   * Looks up SwitchBootstraps.typeSwitch once and caches the handle in slot 1; a reflective lookup
   * failure is turned into a LinkageError by failure and stored.
   */
  private static MethodHandle typeSwitchHandle() {
    CallSiteLink callSiteLink = CallSiteLink.cells.get(1);
    if (callSiteLink == null) {
      try {
        callSiteLink = CallSiteLink.keep(1,
          MethodHandles.lookup().findStatic(SwitchBootstraps.class, "typeSwitch",
            RadiusAuthenticator2.bootstrapType()),
          null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        callSiteLink = CallSiteLink.keep(1, null, CallSiteLink.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        callSiteLink = CallSiteLink.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) callSiteLink.get();
  }

  /**
   * (Lookup, String, MethodType, Object[]) returning CallSite matches typeSwitch's bootstrap
   * signature, with the labels passed as the varargs tail.
   */
  private static MethodType bootstrapType() {
    Class<?>[] classArray = new Class[]{
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      Object[].class
    };
    return MethodType.methodType(CallSite.class, classArray);
  }

  /**
   * The switch target takes the selector object and a restart index and returns the matched case
   * number.
   */
  private static MethodType switchSiteType() {
    Class<?>[] classArray = new Class[]{
      Object.class,
      Integer.TYPE
    };
    return MethodType.methodType(Integer.TYPE, classArray);
  }

  /**
   * Same linking as matchSubjectForCredential, but in slot 2, so each switch owns a separate call
   * site.
   */
  private static int matchSubjectForMethod(Object object, int n) {
    CallSiteLink callSiteLink = CallSiteLink.cells.get(2);
    if (callSiteLink == null) {
      try {
        callSiteLink = CallSiteLink.keep(2,
          CallSiteLink.site(RadiusAuthenticator2.typeSwitchHandle(), MethodHandles.lookup(), "typeSwitch",
            RadiusAuthenticator2.switchSiteType(), Identity.class, Profile.class),
          null);
      } catch (LinkageError linkageError) {
        callSiteLink = CallSiteLink.keep(2, null, linkageError);
      }
    }
    try {
      return (int) ((CallSite) callSiteLink.get()).getTarget().invokeExact(object, n);
    } catch (Throwable throwable) {
      throw CallSiteLink.pass(throwable);
    }
  }

  /**
   * Slot 3; the label order AccessAccept, AccessReject, AccessChallenge fixes the case numbers 0,
   * 1 and 2 used in authenticate.
   */
  private static int matchPacketType(Object object, int n) {
    CallSiteLink callSiteLink = CallSiteLink.cells.get(3);
    if (callSiteLink == null) {
      try {
        callSiteLink = CallSiteLink.keep(3,
          CallSiteLink.site(RadiusAuthenticator2.typeSwitchHandle(), MethodHandles.lookup(), "typeSwitch",
            RadiusAuthenticator2.switchSiteType(), AccessAccept.class, AccessReject.class, AccessChallenge.class),
          null);
      } catch (LinkageError linkageError) {
        callSiteLink = CallSiteLink.keep(3, null, linkageError);
      }
    }
    try {
      return (int) ((CallSite) callSiteLink.get()).getTarget().invokeExact(object, n);
    } catch (Throwable throwable) {
      throw CallSiteLink.pass(throwable);
    }
  }

  static {
    // Decodes the message table from two encoded blocks, each chunk prefixed by its length.
    String[] table = new String[16];
    // Counts decoded chunks; each chunk fills the next table slot, so message indexes follow chunk
    // order.
    int count = 0;
    String encoded = "";
    int length = encoded.length();
    // A char length, widened to int when used as an index.
    char chunkLength = '4';
    int offset = -1;
    int key = 80;
    boolean lastBlock = false;
    while (true) {
      // The pre-increment skips the length character, so the chunk spans offset to offset +
      // chunkLength.
      char[] chars = encoded.substring(++offset, offset + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        // The mask cycles with period 7 over the character index within the chunk.
        switch (index % 7) {
          case 0:
            mask = 95;
            break;
          case 1:
            mask = 19;
            break;
          case 2:
            mask = 71;
            break;
          case 3:
            mask = 37;
            break;
          case 4:
            mask = 82;
            break;
          case 5:
            mask = 116;
            break;
          default:
            mask = 74;
            break;
        }
        // Each character is XORed with key ^ mask; XOR applied twice with the same value restores
        // the input.
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      table[count++] = new String(chars).intern();
      // If data remains, the character at the new offset is the next chunk's length.
      if ((offset += chunkLength) < length) {
        chunkLength = encoded.charAt(offset);
        continue;
      }
      if (lastBlock) {
        break;
      }
      // After the first block ends, a second block is loaded with its own key and first length,
      // and lastBlock makes the loop stop after it.
      encoded = "";
      length = encoded.length();
      chunkLength = '_';
      offset = -1;
      key = 28;
      lastBlock = true;
    }
    messages = table;
    // An immutable set, so the filter lambda can read it from any thread.
    excludedAttributeTypes = Set.of(State.TYPE, MessageAuthenticator.TYPE);
    LOG = LoggerFactory.getLogger(RadiusAuthenticator2.messages[13]);
  }

  private static final class CallSiteLink {
    /**
     * Four lazy slots: 0 credential switch, 1 bootstrap handle, 2 method switch, 3 packet switch.
     */
    static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    CallSiteLink(Object object, LinkageError linkageError) {
      this.value = object;
      this.error = linkageError;
    }

    /**
     * compareAndSet keeps only the first link stored in a slot; threads that race all read back
     * that winner.
     */
    static CallSiteLink keep(int n, Object object, LinkageError linkageError) {
      cells.compareAndSet(n, null, new CallSiteLink(object, linkageError));
      return cells.get(n);
    }

    /**
     * Rethrows the stored linkage error on every call, so a slot that failed to link fails each
     * time it is used.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Runs the bootstrap with (lookup, name, type, labels...) and requires a CallSite whose target
     * type equals objectArray[2]. Errors pass through unchanged; other throwables become
     * BootstrapMethodError.
     */
    static Object site(MethodHandle methodHandle, Object ... objectArray) {
      Object object;
      try {
        object = methodHandle.invokeWithArguments(objectArray);
        if (!(object instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) object).getTarget().type().equals(objectArray[2])) {
          throw new WrongMethodTypeException();
        }
        return object;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a bootstrap taking a Lookup first and at least two parameters, then casts its
     * result through an identity handle of the class in objectArray[2].
     */
    static Object constant(MethodHandle methodHandle, Object ... objectArray) {
      try {
        if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
     * NoSuchField map to the matching Error, and anything else maps to
     * IncompatibleClassChangeError, with the original cause or the exception itself as cause.
     */
    static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
      LinkageError linkageError;
      if (reflectiveOperationException.getCause() instanceof LinkageError) {
        return (LinkageError)reflectiveOperationException.getCause();
      }
      linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
      return linkageError;
    }

    /**
     * The cast to T is erased, so the throwable itself is thrown; the RuntimeException return type
     * only lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T)throwable;
    }
  }
}
