/*
 * Handles certificate work for setup: checking pasted PEM certificates, checking a certificate
 * chain against a private key, and generating key pairs for a RADIUS server, a RADIUS client or an
 * LDAP server. Each method reads the current time from the injected Clock and the display time
 * zone from the stored system settings, so every CertificateInfo is reported against one instant.
 * Generation draws randomness from the injected RandomSource and returns the certificate with its
 * PEM-encoded key in a CertificateBundle with status 201. Subject names are built from the formats
 * templates, which are filled once at class load. Nothing here is persisted.
 */
package com.zenmetor.ubiquitous.connector;

import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.config.CertificateBundle;
import com.zenmetor.ubiquitous.config.CertificateInfo;
import com.zenmetor.ubiquitous.config.CertificateList;
import com.zenmetor.ubiquitous.config.CertificateListKey;
import com.zenmetor.ubiquitous.config.CertificateSubject;
import com.zenmetor.ubiquitous.config.KeyCertificates;
import com.zenmetor.ubiquitous.config.PemCertificate;
import com.zenmetor.ubiquitous.config.ValidationResult;
import com.zenmetor.ubiquitous.api.config.groups.HostnameGroup;
import com.zenmetor.ubiquitous.validation.ValidatorRunner;
import com.zenmetor.ubiquitous.crypto.CertificateUtils;
import com.zenmetor.ubiquitous.crypto.GeneratedCertificate;
import com.zenmetor.ubiquitous.crypto.pem.CertificateDecoder;
import com.zenmetor.ubiquitous.crypto.pem.CertificateEncoder;
import com.zenmetor.ubiquitous.service.Clock;
import com.zenmetor.ubiquitous.service.ConfigStore;
import com.zenmetor.ubiquitous.service.RandomSource;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

@Authorized
@Path("certificates")
@ApplicationScoped
public class CertificatesResource
{
  @Inject
  private ConfigStore setupService;

  @Inject
  private Clock clock;

  @Inject
  private RandomSource random;

  @POST
  @Path("validations")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response validatePemCertificates(PemCertificate pemString)
  {
    // now is read once so the validity of every certificate in the response is judged against the
    // same instant.
    final Instant now = clock.now();
    // The whole stored configuration is loaded just to get the system time zone used for display.
    final TimeZone displayTimezone = clock.getTimeZone(setupService.load().getSystem().getTimeZone());

    CertificateDecoder decoder = new CertificateDecoder();
    List<X509Certificate> certificates;
    try
    {
      // PEM input can contain multiple certificates.
      certificates = decoder.decodeCertificates(pemString.pem);
    }
    catch (CertificateException e)
    {
      // Exception may result from invalid or nonexistent input certificates.
      return Response.status(Response.Status.BAD_REQUEST).build();
    }

    // Return all distinct certificates.
    CertificateList certificateList = new CertificateList();
    // distinct relies on X509Certificate equality, so a certificate pasted twice appears once, and
    // the order of first appearance is kept.
    certificateList.certificates = certificates
      .stream()
      .distinct()
      .map(c -> CertificateInfo.fromX509Certificate(c, now, displayTimezone))
      .toList();

    return Response.status(Response.Status.OK).entity(certificateList).build();
  }

  @POST
  @Path("key-pairs/validations")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response validateKeyPair(KeyCertificates keyCerts)
  {
    final Instant now = clock.now();
    final TimeZone displayTimezone = clock.getTimeZone(setupService.load().getSystem().getTimeZone());

    CertificateDecoder decoder = new CertificateDecoder();
    CertificateEncoder encoder = new CertificateEncoder();
    List<X509Certificate> certificates;
    PrivateKey key;
    try
    {
      // PEM input can contain multiple certificates.
      certificates = decoder.decodeCertificates(keyCerts.certificates);

      // Parse the private key in PEM format
      key = decoder.decodePrivateKey(keyCerts.key);

      // Verify the private key corresponds with the certificates.
      if (CertificateUtils.matchesKey(certificates, key) != true)
      {
        return Response.status(Response.Status.BAD_REQUEST).build();
      }
    }
    catch (GeneralSecurityException e)
    {
      // Exception may result from invalid or nonexistent input certificates.
      return Response.status(Response.Status.BAD_REQUEST).build();
    }

    // Return all distinct certificates and mark the first one as having the key.
    CertificateListKey certificateList = new CertificateListKey();
    certificateList.certificates = certificates
      .stream()
      .distinct()
      .map(c -> CertificateInfo.fromX509Certificate(c, now, displayTimezone))
      .toList();
    // Only the first entry of the deduplicated list is flagged as owning the key; the others are
    // reported as plain chain certificates.
    certificateList.certificates.getFirst().hasKey = true;

    // Re-encode the key from the parsed key.
    certificateList.key = encoder.encodePrivateKey(key);

    return Response.status(Response.Status.OK).entity(certificateList).build();
  }

  @POST
  @Path("key-pairs/radius-server")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response createRadiusServerCertificate(CertificateSubject subject)
  {
    // Validate the params
    Set<ConstraintViolation<CertificateSubject>> errors = new ValidatorRunner().validate(subject, HostnameGroup.class);
    // Only the HostnameGroup constraints are checked; any violation returns 400 with the
    // ValidationResult body, and no certificate is generated.
    if (!errors.isEmpty())
    {
      return Response.status(Response.Status.BAD_REQUEST).entity(ValidationResult.fromViolations(errors)).build();
    }

    final Instant now = clock.now();
    final TimeZone displayTimezone = clock.getTimeZone(setupService.load().getSystem().getTimeZone());

    // Generate a server certificate + key pair for RADIUS server usage.
    final String cn = String.format(formats[1], subject.commonName);
    // The subject alternative names are passed from the request unchanged.
    GeneratedCertificate certificate = CertificateUtils.generateServerCertificate(random, now, cn, subject.sans);
    CertificateBundle cert = new CertificateBundle();
    cert.certificates = List.of(CertificateInfo.fromX509Certificate(certificate.getCertificate(), now, displayTimezone));
    // A server bundle keeps the key next to the certificate, with hasKey set to true, unlike the
    // client bundle below.
    cert.certificates.getFirst().hasKey = true;
    cert.key = new CertificateEncoder().encodePrivateKey(certificate.getPrivateKey());
    return Response.status(Response.Status.CREATED).entity(cert).build();
  }

  @POST
  @Path("key-pairs/radius-client")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response createRadiusClientCertificate()
  {
    final Instant now = clock.now();
    final TimeZone displayTimezone = clock.getTimeZone(setupService.load().getSystem().getTimeZone());

    // Generate a client certificate + key pair.
    byte[] randomName = new byte[4]; // 4 bytes, 32 random bits
    this.random.nextBytes(randomName);

    final String name = String.format(formats[2], HexFormat.of().formatHex(randomName));
    GeneratedCertificate certificate = CertificateUtils.generateClientCertificate(random, now, name);
    CertificateBundle cert = new CertificateBundle();
    cert.certificates = List.of(CertificateInfo.fromX509Certificate(certificate.getCertificate(), now, displayTimezone));
    cert.certificates.getFirst().hasKey = true;
    // cert.key is filled first so it can be copied into keyPem below.
    cert.key = new CertificateEncoder().encodePrivateKey(certificate.getPrivateKey());

    // Clear private key and mark exportable.
    cert.certificates.getFirst().hasKey = false;
    cert.certificates.getFirst().hasExportableKey = true;
    cert.certificates.getFirst().keyPem = cert.key;

    return Response.status(Response.Status.CREATED).entity(cert).build();
  }

  @POST
  @Path("key-pairs/ldap-server")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response createLdapServerCertificate(CertificateSubject subject)
  {
    // Validate the params
    Set<ConstraintViolation<CertificateSubject>> errors = new ValidatorRunner().validate(subject, HostnameGroup.class);
    // Same HostnameGroup check as the RADIUS server endpoint, with a 400 and the violations on
    // failure.
    if (errors.isEmpty() != true)
    {
      return Response.status(Response.Status.BAD_REQUEST).entity(ValidationResult.fromViolations(errors)).build();
    }

    final Instant now = clock.now();
    final TimeZone displayTimezone = clock.getTimeZone(setupService.load().getSystem().getTimeZone());

    // Generate a server certificate + key pair for LDAP server usage.
    final String cn = String.format(formats[0], subject.commonName);
    GeneratedCertificate certificate = CertificateUtils.generateServerCertificate(random, now, cn, subject.sans);
    CertificateBundle cert = new CertificateBundle();
    cert.certificates = List.of(CertificateInfo.fromX509Certificate(certificate.getCertificate(), now, displayTimezone));
    cert.certificates.getFirst().hasKey = true;
    cert.key = new CertificateEncoder().encodePrivateKey(certificate.getPrivateKey());
    return Response.status(Response.Status.CREATED).entity(cert).build();
  }

  /**
   * Holds three templates: index 0 for LDAP server common names, 1 for RADIUS server common names
   * and 2 for RADIUS client names.
   */
  private static final String[] formats;

  static
  {
    // Decode the packed string table.
    String[] decoded = new String[3];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    // Uses the same segment layout as the table in ApplicationsResource: a fixed first length,
    // then one length char before each later segment. Each char is XORed with the constant
    // combined with a mask that cycles over seven positions.
    char segmentLength = 5;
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
          mask = 61;
          break;
        case 1:
          mask = 76;
          break;
        case 2:
          mask = 50;
          break;
        case 3:
          mask = 80;
          break;
        case 4:
          mask = 74;
          break;
        case 5:
          mask = 28;
          break;
        default:
          mask = 35;
          break;
        }
        data[i] = (char) (data[i] ^ (59 ^ mask));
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
