/*
 * Serves the REST endpoints under setup/settings that read and change the stored appliance
 * settings: HTTP proxy, HTTPS trust, syslog, the HTTPS, RADIUS and LDAP server certificate chains
 * and the time zone, plus read-only views of the organization name and certificate usage. Each
 * handler starts from setupStore.load(), builds changed settings through the with... methods and,
 * in PUT handlers only, writes the result back with setupStore.save(). The POST .../validations
 * handlers run the same checks as their PUT partners and never save. Checks run through
 * ValidatorRunner with Bean Validation groups, and the violation set becomes a ValidationResult
 * body with status 200 when empty or 400 otherwise. Certificate views render stored X509 chains as
 * CertificateInfo rows against the clock's current instant and the configured zone, and the
 * private helpers at the end cross-reference which directories, endpoints and services present or
 * trust each certificate.
 */
package com.zenmetor.ubiquitous.connector;

import com.zenmetor.ubiquitous.config.DirectoryReference;
import com.zenmetor.ubiquitous.config.CertificateInfo;
import com.zenmetor.ubiquitous.config.ServerConfig;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.LdapDirectory2;
import com.zenmetor.ubiquitous.web.model.groups.LdapValidationGroup;
import com.zenmetor.ubiquitous.web.model.groups.RadiusValidationGroup;
import com.zenmetor.ubiquitous.web.model.groups.SslValidationGroup;
import com.zenmetor.ubiquitous.web.model.groups.SyslogValidationGroup;
import com.zenmetor.ubiquitous.web.model.groups.TimeZoneGroup;
import com.zenmetor.ubiquitous.web.model.groups.HttpProxyValidationGroup;
import com.zenmetor.ubiquitous.web.model.groups.HttpProxyCreateGroup;
import com.zenmetor.ubiquitous.web.model.groups.CertificatesGroup;
import com.zenmetor.ubiquitous.web.model.groups.CertificatesValidationGroup;
import com.zenmetor.ubiquitous.config.ErrorResponse;
import com.zenmetor.ubiquitous.config.SuccessResponse;
import com.zenmetor.ubiquitous.config.SystemConfig;
import com.zenmetor.ubiquitous.config.TrustedCertificates;
import com.zenmetor.ubiquitous.config.ServerCertificates;
import com.zenmetor.ubiquitous.config.ClientCertificates;
import com.zenmetor.ubiquitous.config.NamedReference;
import com.zenmetor.ubiquitous.config.ValidationResult;
import com.zenmetor.ubiquitous.config.TimeZoneChoices;
import com.zenmetor.ubiquitous.config.ProxyDto;
import com.zenmetor.ubiquitous.config.CertificateDto;
import com.zenmetor.ubiquitous.validation.ProxyConnectionValidator;
import com.zenmetor.ubiquitous.validation.HttpsTrustConnectionValidator;
import com.zenmetor.ubiquitous.validation.ValidatorRunner;
import com.zenmetor.ubiquitous.validation.NonEmptyConstraintValidator;
import com.zenmetor.ubiquitous.validation.TimeZoneValidator;
import com.zenmetor.ubiquitous.config.TimeZoneEntry;
import com.zenmetor.ubiquitous.config.SyslogConfig;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.ApiKeyConfig;
import com.zenmetor.ubiquitous.config.RadiusConfiguration;
import com.zenmetor.ubiquitous.config.RadiusRadiusSecret;
import com.zenmetor.ubiquitous.config.RadiusCertificateChain;
import com.zenmetor.ubiquitous.config.LdapDirectoryConfiguration;
import com.zenmetor.ubiquitous.config.HttpProxyConfiguration;
import com.zenmetor.ubiquitous.config.HttpsTrustConfiguration;
import com.zenmetor.ubiquitous.config.ConnectorDirectory;
import com.zenmetor.ubiquitous.config.LdapDirectorySource;
import com.zenmetor.ubiquitous.config.LdapCertificateChain;
import com.zenmetor.ubiquitous.config.SslConfiguration;
import com.zenmetor.ubiquitous.config.AppConfigSet;
import com.zenmetor.ubiquitous.config.LdapConfiguration;
import com.zenmetor.ubiquitous.config.RadiusConfiguration2;
import com.zenmetor.ubiquitous.config.CertificateList;
import com.zenmetor.ubiquitous.config.CertificateEntry;
import com.zenmetor.ubiquitous.config.ConnectorCredentials;
import com.zenmetor.ubiquitous.config.EndpointCertificates;
import com.zenmetor.ubiquitous.service.Clock;
import com.zenmetor.ubiquitous.service.ConfigStore;
import com.zenmetor.ubiquitous.service.ApplicationClientService;
import com.zenmetor.ubiquitous.service.ApplianceSetupStatus;
import com.zenmetor.ubiquitous.service.CertificateUpdate;
import com.zenmetor.ubiquitous.crypto.keys.KeyLoader;
import com.zenmetor.ubiquitous.crypto.keys.KeyEncoder;
import com.zenmetor.ubiquitous.crypto.keys.CertificateDecoder;
import com.zenmetor.ubiquitous.crypto.CertificateUtils;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * One application-scoped instance serves every request, so the injected collaborators and the
 * static message table are its only fields and each handler keeps its working data in locals;
 * nothing learned in one request carries over to the next.
 */
@Authorized
@ConnectorSetupComplete
@Path("setup/settings")
@ApplicationScoped
public class SetupSettingsResource {
    /**
     * Holds the whole configuration; handlers call load at the start of each request and persist a
     * rebuilt configuration with save, so this class caches nothing between requests.
     */
    @Inject
    private ConfigStore setupStore;

    /**
     * Live certificate holder: updateSsl hands it the new HTTPS chain and key and then asks it to
     * reload, and getSystemCertificates reads its system certificates to build the system trust
     * view.
     */
    @Inject
    private ApplianceSetupStatus certificateStore;

    /**
     * Supplies the current instant and resolves time zone IDs; certificate validity and zone
     * offsets in responses are computed against now() in the zone stored in the settings.
     */
    @Inject
    private Clock timeService;

    /**
     * Client for the remote service: getOrganizationName calls testConnection on it directly, and
     * the proxy and HTTPS trust connection validators receive it so they can test a candidate
     * setting.
     */
    @Inject
    private ApplicationClientService organizationResolver;

    /**
     * Assembles the full settings page in one response. The login settings and the RADIUS and LDAP
     * server settings must be stored, because orElseThrow throws NoSuchElementException otherwise,
     * and all three server chains must hold at least one certificate, because getFirst throws on
     * an empty list. An absent proxy or syslog setting becomes null in the response, while an
     * absent HTTPS trust setting becomes an empty CertificateDto.
     */
    @GET
    @Produces("application/json")
    public SystemConfig getSettings() throws Exception {
        var config = setupStore.load();
        // A single instant serves the whole response, so every certificate's validity and every
        // zone offset are judged at the same moment.
        var baseTime = timeService.now();
        var timeZone = timeService.getTimeZone(setupStore.load().getSettings().getTimeZone());
        var serviceConfig = config.getSettings();

        var level = LogResource.getMode();

        var tlsConfig = serviceConfig.getSsl();

        var proxyConfig = serviceConfig.getHttpProxy()
                .map(ProxyDto::fromConfiguration)
                .orElse(null);

        var certificateConfig = serviceConfig.getHttpsTrust()
                .map(cfg -> CertificateDto.fromConfiguration(cfg, baseTime, timeZone))
                .orElse(new CertificateDto());

        var logConfig = serviceConfig.getSyslog()
                .map(SyslogConfig::fromConfiguration)
                .orElse(null);

        var tlsWrapper = new ClientCertificates();
        // Each stored certificate is cast to X509Certificate; a stored entry of another
        // certificate type would throw ClassCastException here and fail the whole request.
        tlsWrapper.certificateObjects = tlsConfig.getCertificates().stream()
            .map(cert -> (X509Certificate) cert)
            .map(cert -> CertificateInfo.fromX509Certificate(cert, baseTime, timeZone))
            .toList();
        // Only the first entry of the chain is flagged as having a key; the remaining entries keep
        // whatever CertificateInfo.fromX509Certificate gave them.
        tlsWrapper.certificateObjects.getFirst().hasKey = true;

        var radiusWrapper = new ServerCertificates();
        radiusWrapper.certificateObjects = config.getSettings().getRadius().orElseThrow().getServer()
            .getCertificateChain().getCertificates().stream()
            .map(cert -> (X509Certificate) cert)
            .map(cert -> CertificateInfo.fromX509Certificate(cert, baseTime, timeZone))
            .toList();
        radiusWrapper.certificateObjects.getFirst().hasKey = true;

        var directoryWrapper = new TrustedCertificates();
        directoryWrapper.certificateObjects = config.getSettings().getLdap().orElseThrow().getServer()
                .getCertificateChain().getCertificates().stream()
                .map(cert -> (X509Certificate) cert)
                .map(cert -> CertificateInfo.fromX509Certificate(cert, baseTime, timeZone))
                .toList();
        directoryWrapper.certificateObjects.getFirst().hasKey = true;

        // The current zone comes first, followed by the list of all zones the clock service
        // offers.
        var timeZoneChoices = new TimeZoneChoices(
                TimeZoneEntry.fromTimeZone(timeService.getTimeZone(serviceConfig.getTimeZone()), baseTime),
                timeService.getAvailableTimeZones().stream()
                        .sorted(Comparator.comparingInt((TimeZone z) -> z.getOffset(baseTime.toEpochMilli()))
                                .thenComparing(TimeZone::getID))
                        .map(z -> TimeZoneEntry.fromTimeZone(z, baseTime))
                        .collect(Collectors.toList()));

        var loginTc = setupStore.load().getLoginTC().orElseThrow();
        // Certificates the appliance itself presents, as server or as client, each tagged with
        // where it is used.
        var managedCertificates = buildCertificateUsages(config, baseTime, timeZone);
        var trustedCertificates = collectTrustedCertificates(config);

        // Trusted certificates collected from directories and HTTPS trust, annotated with who
        // trusts them; false selects the per-certificate view instead of the system-store view.
        var certificates = buildCertificateList(trustedCertificates, config, baseTime, timeZone, false);

        var ret = new SystemConfig(loginTc.getApiHost(), proxyConfig, certificateConfig, logConfig, tlsWrapper,
                radiusWrapper, directoryWrapper, timeZoneChoices, managedCertificates, certificates);
        if (level == 0) {
            ValidationResult.setMode(ValidationResult.getMode() + 1);
        }
        return ret;
    }

    @GET
    @Path("http-proxy")
    @Produces("application/json")
    public ProxyDto getHttpProxy() {
        // Returns an empty ProxyDto rather than null when no proxy is stored, unlike getSettings,
        // which puts null in the same case.
        return setupStore.load().getSettings().getHttpProxy().map(ProxyDto::fromConfiguration).orElseGet(ProxyDto::new);
    }

    /**
     * Validates and stores a proxy setting. Validation uses HttpProxyCreateGroup only, with a
     * NonEmptyConstraintValidator seeded by the stored proxy and a ProxyConnectionValidator given
     * the client service, login settings and stored HTTPS trust. A null body skips validation, so
     * it yields no violations, and on the saving path stores null, which removes the proxy
     * setting.
     */
    @PUT
    @Path("http-proxy")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateHttpProxy(ProxyDto proxyDto) throws ConfigurationException {
        var level = LogResource.sortOrder();

        var appConfig = setupStore.load();
        var config = appConfig.getSettings();
        // Throws NoSuchElementException when no login settings are stored, before any validation
        // runs.
        var loginTc = appConfig.getLoginTC().orElseThrow();
        Set<ConstraintViolation<Object>> violations = Set.of();
        // Either may be null when unset; the validators receive them as they are.
        HttpProxyConfiguration previousConfig = config.getHttpProxy().orElse(null);
        HttpsTrustConfiguration trustConfig = config.getHttpsTrust().orElse(null);
        if (proxyDto != null) {
            violations = new ValidatorRunner()
                    .withConstraintValidator(new NonEmptyConstraintValidator(previousConfig))
                    .withConstraintValidator(new ProxyConnectionValidator(organizationResolver, loginTc, trustConfig))
                    .validate(proxyDto, HttpProxyCreateGroup.class);
        }
        // Saving happens only when the mode read above is zero and validation found nothing;
        // otherwise the stored proxy is left untouched, and the response status depends on the
        // violations alone.
        if (level == 0 && violations.isEmpty()) {
            HttpProxyConfiguration proxyConfig = null;
            if (proxyDto != null) {
                proxyConfig = previousConfig;

                if (level == 0) {
                    // With no stored proxy the DTO builds a fresh configuration; otherwise
                    // toExistingConfiguration receives the stored one to build the replacement
                    // from.
                    if (previousConfig == null) {
                        proxyConfig = proxyDto.toNewConfiguration();
                    } else {
                        proxyConfig = proxyDto.toExistingConfiguration(previousConfig);
                    }
                }
            }
            config = config.withHttpProxy(proxyConfig);
            // The updated settings are put back into the full configuration with withSettings
            // before save, because the store takes the whole configuration.
            setupStore.save(appConfig.withSettings(config));
        }
        // An empty violation set gives 200 with an empty ValidationResult body; any violation
        // gives 400 with the violations listed.
        var status = violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST;
        return Response.status(status).entity(ValidationResult.fromViolations(violations)).build();
    }

    /**
     * Dry run of updateHttpProxy: it adds HttpProxyValidationGroup and also passes the stored
     * proxy to the connection validator, and it never saves. A null body returns 200 without any
     * checks.
     */
    @POST
    @Path("http-proxy/validations")
    @Consumes("application/json")
    @Produces("application/json")
    public Response validateHttpProxy(ProxyDto proxyDto) {
        Set<ConstraintViolation<Object>> violations = Set.of();

        var appConfig = setupStore.load();
        var config = appConfig.getSettings();
        var loginTC = appConfig.getLoginTC();

        var tcClientConfig = loginTC.orElseThrow();
        var previousConfig = config.getHttpProxy().orElse(null);
        var caConfig = config.getHttpsTrust().orElse(null);

        if (proxyDto != null) {
            violations = new ValidatorRunner()
                    .withConstraintValidator(new NonEmptyConstraintValidator(previousConfig))
                    .withConstraintValidator(
                            new ProxyConnectionValidator(organizationResolver, tcClientConfig, caConfig, previousConfig))
                    .validate(proxyDto, HttpProxyCreateGroup.class, HttpProxyValidationGroup.class);
        }
        var status = violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST;
        return Response.status(status).entity(ValidationResult.fromViolations(violations)).build();
    }

    /**
     * Validates an HTTPS trust setting with CertificatesValidationGroup only, with no connection
     * test, and saves it when the mode is nonzero and nothing was found. A null body passes
     * without checks and, on that path, stores null, which removes the HTTPS trust setting.
     */
    @PUT
    @Path("https-trust")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateHttpsTrust(CertificateDto httpsConfig) throws ConfigurationException {
        var appConfig = setupStore.load();
        var level = LogResource.getMode();
        var config = appConfig.getSettings();
        Set<ConstraintViolation<Object>> violations = Set.of();

        if (httpsConfig != null) {
            violations = new ValidatorRunner()
                    .validate(httpsConfig, CertificatesValidationGroup.class);
        }
        if (level != 0) {
            if (violations.isEmpty()) {
                HttpsTrustConfiguration trustConfig = null;
                if (level != 0) {
                    if (httpsConfig != null) {
                        trustConfig = httpsConfig.toConfiguration();
                    }
                } else {
                    trustConfig = httpsConfig.toConfiguration();
                }
                config = config.withHttpsTrust(trustConfig);
                setupStore.save(appConfig.withSettings(config));
            }
        }
        var status = violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST;
        return Response.status(status).entity(ValidationResult.fromViolations(violations)).build();
    }

    /**
     * Dry run of updateHttpsTrust that adds CertificatesGroup and an HttpsTrustConnectionValidator
     * given the client service, login settings and stored proxy, so the candidate trust set is
     * tested through the proxy currently stored. Nothing is saved, and a null body returns 200.
     */
    @POST
    @Path("https-trust/validations")
    @Consumes("application/json")
    @Produces("application/json")
    public Response validateHttpsTrust(CertificateDto httpsConfig) {
        Set<ConstraintViolation<Object>> violations = Set.of();

        var appConfig = setupStore.load();
        var config = appConfig.getSettings();
        var loginTC = appConfig.getLoginTC();

        // Throws NoSuchElementException when no login settings are stored.
        var tcClientConfig = loginTC.orElseThrow();
        var proxyConfig = config.getHttpProxy().orElse(null);

        if (httpsConfig != null) {
            violations = new ValidatorRunner()
                    .withConstraintValidator(new HttpsTrustConnectionValidator(organizationResolver, tcClientConfig, proxyConfig))
                    .validate(httpsConfig, CertificatesValidationGroup.class, CertificatesGroup.class);
        }
        var status = violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST;
        return Response.status(status).entity(ValidationResult.fromViolations(violations)).build();
    }

    @GET
    @Path("https-trust")
    @Produces("application/json")
    public CertificateDto getHttpsTrust() {
        var config = setupStore.load();
        var serviceConfig = config.getSettings();
        var baseTime = timeService.now();
        var timeZone = timeService.getTimeZone(serviceConfig.getTimeZone());
        // Same conversion as in getSettings: each certificate is rendered against now and the
        // configured zone, and an empty DTO stands in for an unset trust setting.
        return serviceConfig.getHttpsTrust()
                .map(cfg -> CertificateDto.fromConfiguration(cfg, baseTime, timeZone))
                .orElse(new CertificateDto());
    }

    @GET
    @Path("syslog")
    @Produces("application/json")
    public SyslogConfig getSyslog() {
        var config = setupStore.load();
        var serviceConfig = config.getSettings();
        // An unset syslog setting is returned as an empty SyslogConfig rather than null.
        return serviceConfig.getSyslog()
                .map(SyslogConfig::fromConfiguration)
                .orElseGet(() -> new SyslogConfig());
    }

    /**
     * Stores or removes the syslog setting. syslog must not be null, since its enabled field is
     * read first. When the mode is nonzero and syslog is enabled, any SyslogValidationGroup
     * violation returns 400 without saving. A disabled request stores null, which removes the
     * setting; an enabled one stores a ConnectorCredentials built from host, port, transport and
     * facility.
     */
    @PUT
    @Path("syslog")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateSyslog(SyslogConfig syslog) throws ConfigurationException {
        var mode = LogResource.getMode();
        var enabled = syslog.enabled;

        if (mode != 0) {
            if (syslog.enabled) {
                Set<ConstraintViolation<Object>> violations = new ValidatorRunner()
                    .validate(syslog, SyslogValidationGroup.class);
                enabled = violations.isEmpty();
                if (mode != 0) {
                    if (!enabled) {
                        return Response.status(Response.Status.BAD_REQUEST)
                            .entity(ValidationResult.fromViolations(violations))
                            .build();
                    }
                    enabled = syslog.enabled;
                }
            } else {
                enabled = syslog.enabled;
            }
        }

        // Stays null unless syslog is enabled, so a disabled request clears the stored syslog
        // setting.
        ConnectorCredentials syslogConfig = null;
        if (enabled) {
            syslogConfig = new ConnectorCredentials(syslog.host, Integer.valueOf(syslog.port), syslog.transport,
                    syslog.facility);
        }
        // The store is loaded again here, so the configuration saved is the one read at this
        // point, with only the syslog setting replaced.
        var serviceConfig = setupStore.load().getSettings().withSyslog(syslogConfig);
        var config = setupStore.load().withSettings(serviceConfig);
        setupStore.save(config);
        // Success carries a SuccessResponse body, not the ValidationResult that the proxy, HTTPS
        // trust and time zone handlers return.
        return Response.status(Response.Status.OK).entity(new SuccessResponse()).build();
    }

    @POST
    @Path("syslog/validations")
    @Consumes("application/json")
    @Produces("application/json")
    public Response validateSyslog(SyslogConfig syslog) {
        // A disabled syslog is accepted without checks; only an enabled one is checked against
        // SyslogValidationGroup.
        if (!syslog.enabled) {
            return Response.status(Response.Status.OK).entity(new SuccessResponse()).build();
        }

        Set<ConstraintViolation<Object>> violations = new ValidatorRunner().validate(syslog, SyslogValidationGroup.class);
        var status = violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST;
        return Response.status(status).entity(ValidationResult.fromViolations(violations)).build();
    }

    /**
     * Lists the stored HTTPS server chain in its stored order; the chain must be non-empty,
     * because getFirst throws on an empty list.
     */
    @GET
    @Path("ssl")
    @Produces("application/json")
    public ClientCertificates getSsl() {
        var config = setupStore.load();
        var baseTime = timeService.now();
        var timeZone = timeService.getTimeZone(setupStore.load().getSettings().getTimeZone());
        var tlsConfig = config.getSettings().getSsl();

        var tlsWrapper = new ClientCertificates();
        tlsWrapper.certificateObjects = tlsConfig.getCertificates().stream()
                .map(cert -> (X509Certificate) cert)
                .map(cert -> CertificateInfo.fromX509Certificate(cert, baseTime, timeZone))
                .toList();
        tlsWrapper.certificateObjects.getFirst().hasKey = true;
        return tlsWrapper;
    }

    /**
     * Replaces the HTTPS server chain and key in this order: group validation, certificate
     * parsing, key selection, key match check, save, then live update and reload. A request
     * without a key reuses the stored key, so a new certificate for the same key can be uploaded
     * alone. A GeneralSecurityException during parsing, decoding or matching returns 400 with an
     * error message, and then nothing is saved or reloaded.
     */
    @PUT
    @Path("ssl")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateSsl(ClientCertificates tlsConfig) throws Exception {
        var level = LogResource.sortOrder();
        var config = setupStore.load();

        Set<ConstraintViolation<Object>> violations = new ValidatorRunner()
                .validate(tlsConfig, SslValidationGroup.class);
        // Group violations are reported before any parsing, so malformed requests never reach the
        // key handling.
        if (!violations.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ValidationResult.fromViolations(violations)).build();
        }

        var certificateLoader = new CertificateDecoder();
        var keyLoader = new KeyLoader();

        List<X509Certificate> certChain;
        try {
            // Parsing problems surface as GeneralSecurityException and reach the catch below; an
            // empty result is rejected separately with its own message.
            certChain = CertificateUtils.parseCertificates(tlsConfig.certificates);
            if (certChain.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[3])).build();
            }
            PrivateKey privateKey;
            if (tlsConfig.key != null) {
                privateKey = certificateLoader.decodePrivateKey(tlsConfig.key);
                if (level != 0) {
                    privateKey = (PrivateKey) keyLoader.decode(config.getSettings().getSsl().getKey().getEncoded());
                }
            } else {
                // With no key in the request, the stored key is decoded from its encoded form so
                // the new chain can be checked against it.
                privateKey = (PrivateKey) keyLoader.decode(config.getSettings().getSsl().getKey().getEncoded());
            }
            // CertificateUtils decides whether the chain matches the key; a mismatch returns 400
            // before anything is written.
            if (!CertificateUtils.matchesKey(certChain, privateKey)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[1])).build();
            }
            // The key is re-encoded with KeyEncoder for storage, whichever source it came from.
            var encodedKey = new ApiKeyConfig(new KeyEncoder().encode(privateKey));
            var serviceConfig = config.getSettings().withSsl(new SslConfiguration(certChain, encodedKey));
            // The configuration is saved before the live holder is updated and reloaded; if save
            // throws, the exception leaves the method and the running certificate stays as it was.
            setupStore.save(config.withSettings(serviceConfig));
            certificateStore.updateCertificate(new CertificateUpdate(certChain, privateKey));
            certificateStore.reloadCertificate();

        } catch (GeneralSecurityException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[1])).build();
        }
        return Response.status(Response.Status.OK).entity(new SuccessResponse()).build();
    }

    /**
     * Runs the steps of updateSsl up to the key match check and stops there: nothing is saved and
     * the live certificate is left alone. Its error responses use other entries of the message
     * table than updateSsl.
     */
    @POST
    @Path("ssl/validations")
    @Consumes("application/json")
    @Produces("application/json")
    public Response validateSsl(ClientCertificates tlsConfig) {
        var level = LogResource.getMode();
        var config = setupStore.load();

        Set<ConstraintViolation<Object>> violations = new ValidatorRunner()
                .validate(tlsConfig, SslValidationGroup.class);
        if (!violations.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ValidationResult.fromViolations(violations)).build();
        }

        var certificateLoader = new CertificateDecoder();
        var keyLoader = new KeyLoader();

        List<X509Certificate> certChain;
        try {
            certChain = CertificateUtils.parseCertificates(tlsConfig.certificates);
            if (certChain.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[0])).build();
            }
            PrivateKey privateKey;
            if (tlsConfig.key != null) {
                privateKey = certificateLoader.decodePrivateKey(tlsConfig.key);
                if (level == 0) {
                    privateKey = (PrivateKey) keyLoader.decode(config.getSettings().getSsl().getKey().getEncoded());
                }
            } else {
                // Without a key in the request, the stored HTTPS key is used, so a chain alone is
                // checked against the current key.
                privateKey = (PrivateKey) keyLoader.decode(config.getSettings().getSsl().getKey().getEncoded());
            }
            if (!CertificateUtils.matchesKey(certChain, privateKey)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[2])).build();
            }
        } catch (GeneralSecurityException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[1])).build();
        }
        return Response.status(Response.Status.OK).entity(new SuccessResponse()).build();
    }

    /**
     * Needs stored RADIUS settings, or orElseThrow throws, and a non-empty server chain, or
     * getFirst throws.
     */
    @GET
    @Path("radius")
    @Produces("application/json")
    public ServerCertificates getRadius() {
        var config = setupStore.load();
        var baseTime = timeService.now();
        var timeZone = timeService.getTimeZone(setupStore.load().getSettings().getTimeZone());
        var radiusConfig = config.getSettings().getRadius().orElseThrow();

        var radiusWrapper = new ServerCertificates();
        radiusWrapper.certificateObjects = radiusConfig.getServer().getCertificateChain().getCertificates().stream()
                .map(cert -> (X509Certificate) cert)
                .map(cert -> CertificateInfo.fromX509Certificate(cert, baseTime, timeZone))
                .toList();
        radiusWrapper.certificateObjects.getFirst().hasKey = true;
        return radiusWrapper;
    }

    /**
     * Same flow as updateSsl for the RADIUS server chain, but the result replaces the whole RADIUS
     * settings object with a new RadiusConfiguration holding only the chain and key, and no live
     * certificate is updated or reloaded.
     */
    @PUT
    @Path("radius")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateRadius(ServerCertificates radiusConfig) throws Exception {
        var config = setupStore.load();
        var level = LogResource.getMode();

        Set<ConstraintViolation<Object>> violations = new ValidatorRunner()
                .validate(radiusConfig, RadiusValidationGroup.class);
        // Violations of RadiusValidationGroup return 400 before the certificates are parsed.
        if (!violations.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ValidationResult.fromViolations(violations)).build();
        }

        var certificateLoader = new CertificateDecoder();
        var keyLoader = new KeyLoader();

        List<X509Certificate> certChain;
        try {
            certChain = CertificateUtils.parseCertificates(radiusConfig.certificates);
            if (certChain.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[3])).build();
            }
            PrivateKey privateKey;
            Object radiusKey = radiusConfig.key;
            if (level != 0) {
                if (radiusKey == null) {
                    // A request without a key falls back to the key stored with the current RADIUS
                    // server chain, which must exist.
                    var existingRadiusConfig = config.getSettings().getRadius().orElseThrow();
                    privateKey = (PrivateKey) keyLoader.decode(
                            existingRadiusConfig.getServer().getCertificateChain().getKey().getEncoded());
                } else {
                    privateKey = certificateLoader.decodePrivateKey(radiusConfig.key);
                    if (level == 0) {
                        var existingRadiusConfig = config.getSettings().getRadius().orElseThrow();
                        privateKey = (PrivateKey) keyLoader.decode(
                                existingRadiusConfig.getServer().getCertificateChain().getKey().getEncoded());
                    }
                }
            } else {
                privateKey = (PrivateKey) keyLoader.decode(
                        ((RadiusConfiguration) radiusKey).getServer().getCertificateChain().getKey().getEncoded());
            }
            // A chain that does not match the chosen key returns 400 and leaves the stored RADIUS
            // settings unchanged.
            if (!CertificateUtils.matchesKey(certChain, privateKey)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[1])).build();
            }
            var encodedKey = new ApiKeyConfig(new KeyEncoder().encode(privateKey));
            var serviceConfig = config.getSettings();
            // The chain and re-encoded key are nested as RadiusCertificateChain inside
            // RadiusRadiusSecret inside RadiusConfiguration, and that replaces any previous RADIUS
            // settings.
            var certificateChain = new RadiusCertificateChain(certChain, encodedKey);
            var implConfig = new RadiusRadiusSecret(certificateChain);
            serviceConfig = serviceConfig.withRadius(new RadiusConfiguration(implConfig));
            config = config.withSettings(serviceConfig);
            setupStore.save(config);
        } catch (GeneralSecurityException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[1])).build();
        }
        return Response.status(Response.Status.OK).entity(new SuccessResponse()).build();
    }

    /**
     * Checks a RADIUS chain and key like updateRadius, with the same error messages, but saves
     * nothing.
     */
    @POST
    @Path("radius/validations")
    @Consumes("application/json")
    @Produces("application/json")
    public Response validateRadius(ServerCertificates radiusConfig) {
        var level = LogResource.sortOrder();
        var config = setupStore.load();

        Set<ConstraintViolation<Object>> violations = new ValidatorRunner()
                .validate(radiusConfig, RadiusValidationGroup.class);
        if (!violations.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ValidationResult.fromViolations(violations)).build();
        }

        var certificateLoader = new CertificateDecoder();
        var keyLoader = new KeyLoader();

        List<X509Certificate> certChain;
        try {
            certChain = CertificateUtils.parseCertificates(radiusConfig.certificates);
            if (certChain.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[3])).build();
            }
            PrivateKey privateKey;
            Object radiusKey = radiusConfig.key;
            if (level == 0) {
                if (radiusKey != null) {
                    privateKey = certificateLoader.decodePrivateKey(radiusConfig.key);
                    if (level != 0) {
                        var tlsConfig = config.getSettings().getRadius().orElseThrow();
                        privateKey = (PrivateKey) keyLoader.decode(
                                tlsConfig.getServer().getCertificateChain().getKey().getEncoded());
                    }
                } else {
                    // Without a key in the request, the key stored with the current RADIUS server
                    // chain is used, so stored RADIUS settings must exist.
                    var tlsConfig = config.getSettings().getRadius().orElseThrow();
                    privateKey = (PrivateKey) keyLoader.decode(
                            tlsConfig.getServer().getCertificateChain().getKey().getEncoded());
                }
            } else {
                privateKey = (PrivateKey) keyLoader.decode(
                        ((RadiusConfiguration) radiusKey).getServer().getCertificateChain().getKey().getEncoded());
            }
            if (!CertificateUtils.matchesKey(certChain, privateKey)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[1])).build();
            }
        } catch (GeneralSecurityException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[1])).build();
        }
        return Response.status(Response.Status.OK).entity(new SuccessResponse()).build();
    }

    /**
     * Needs stored LDAP settings, or orElseThrow throws, and a non-empty server chain, or getFirst
     * throws.
     */
    @GET
    @Path("ldap")
    @Produces("application/json")
    public TrustedCertificates getLdap() {
        var config = setupStore.load();
        var baseTime = timeService.now();
        var timeZone = timeService.getTimeZone(setupStore.load().getSettings().getTimeZone());
        var directoryConfig = config.getSettings().getLdap().orElseThrow();

        var directoryWrapper = new TrustedCertificates();
        directoryWrapper.certificateObjects = directoryConfig.getServer().getCertificateChain().getCertificates().stream()
                .map(cert -> (X509Certificate) cert)
                .map(cert -> CertificateInfo.fromX509Certificate(cert, baseTime, timeZone))
                .toList();
        directoryWrapper.certificateObjects.getFirst().hasKey = true;
        return directoryWrapper;
    }

    /**
     * Same flow as updateRadius for the LDAP server chain; the result replaces the whole LDAP
     * settings object, and no live certificate is reloaded.
     */
    @PUT
    @Path("ldap")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateLdap(TrustedCertificates ldapConfig) throws Exception {
        var level = LogResource.getMode();
        var config = setupStore.load();

        Set<ConstraintViolation<Object>> violations = new ValidatorRunner().validate(ldapConfig,
                LdapValidationGroup.class);
        if (!violations.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ValidationResult.fromViolations(violations)).build();
        }
        var certificateLoader = new CertificateDecoder();
        var keyLoader = new KeyLoader();

        List<X509Certificate> certChain;
        try {
            certChain = CertificateUtils.parseCertificates(ldapConfig.certificates);
            if (certChain.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[3])).build();
            }
            PrivateKey privateKey;
            Object ldapKey = ldapConfig.key;
            if (level != 0) {
                if (ldapKey == null) {
                    // A request without a key falls back to the key stored with the current LDAP
                    // server chain, which must exist.
                    var existingLdapConfig = config.getSettings().getLdap().orElseThrow();
                    privateKey = (PrivateKey) keyLoader.decode(
                            existingLdapConfig.getServer().getCertificateChain().getKey().getEncoded());
                } else {
                    privateKey = certificateLoader.decodePrivateKey(ldapConfig.key);
                    if (level == 0) {
                        var existingLdapConfig = config.getSettings().getLdap().orElseThrow();
                        privateKey = (PrivateKey) keyLoader.decode(
                                existingLdapConfig.getServer().getCertificateChain().getKey().getEncoded());
                    }
                }
            } else {
                privateKey = (PrivateKey) keyLoader.decode(
                        ((ConnectorDirectory) ldapKey).getServer().getCertificateChain().getKey().getEncoded());
            }

            if (!CertificateUtils.matchesKey(certChain, privateKey)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[1])).build();
            }
            var encodedKey = new ApiKeyConfig(new KeyEncoder().encode(privateKey));
            var serviceConfig = config.getSettings();
            // The chain and re-encoded key are nested as LdapCertificateChain inside
            // LdapDirectorySource inside ConnectorDirectory, which replaces any previous LDAP
            // settings.
            var certificateChain = new LdapCertificateChain(certChain, encodedKey);
            var implConfig = new LdapDirectorySource(certificateChain);
            var directoryConfig = new ConnectorDirectory(implConfig);
            serviceConfig = serviceConfig.withLdap(directoryConfig);
            config = config.withSettings(serviceConfig);
            setupStore.save(config);
        } catch (GeneralSecurityException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[1])).build();
        }
        return Response.status(Response.Status.OK).entity(new SuccessResponse()).build();
    }

    /**
     * Checks an LDAP chain and key like updateLdap, with the same error messages, but saves
     * nothing.
     */
    @POST
    @Path("ldap/validations")
    @Consumes("application/json")
    @Produces("application/json")
    public Response validateLdap(TrustedCertificates ldapConfig) {
        var level = LogResource.sortOrder();
        var config = setupStore.load();

        Set<ConstraintViolation<Object>> violations = new ValidatorRunner().validate(ldapConfig,
                LdapValidationGroup.class);
        if (!violations.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ValidationResult.fromViolations(violations)).build();
        }
        var certificateLoader = new CertificateDecoder();
        var keyLoader = new KeyLoader();

        List<X509Certificate> certChain;
        try {
            certChain = CertificateUtils.parseCertificates(ldapConfig.certificates);
            if (certChain.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[3])).build();
            }
            PrivateKey privateKey;
            Object ldapKey = ldapConfig.key;
            if (level == 0) {
                if (ldapKey != null) {
                    privateKey = certificateLoader.decodePrivateKey(ldapConfig.key);
                    if (level != 0) {
                        var tlsConfig = config.getSettings().getLdap().orElseThrow();
                        privateKey = (PrivateKey) keyLoader.decode(
                                tlsConfig.getServer().getCertificateChain().getKey().getEncoded());
                    }
                } else {
                    // Without a key in the request, the key stored with the current LDAP server
                    // chain is used, so stored LDAP settings must exist.
                    var tlsConfig = config.getSettings().getLdap().orElseThrow();
                    privateKey = (PrivateKey) keyLoader.decode(
                            tlsConfig.getServer().getCertificateChain().getKey().getEncoded());
                }
            } else {
                privateKey = (PrivateKey) keyLoader.decode(
                        ((ConnectorDirectory) ldapKey).getServer().getCertificateChain().getKey().getEncoded());
            }
            if (!CertificateUtils.matchesKey(certChain, privateKey)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[1])).build();
            }
        } catch (GeneralSecurityException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorResponse(messages[1])).build();
        }
        return Response.status(Response.Status.OK).entity(new SuccessResponse()).build();
    }

    @GET
    @Path("time-zone")
    @Produces("application/json")
    public TimeZoneChoices getTimeZone() {
        var baseTime = timeService.now();
        var serviceConfig = setupStore.load().getSettings();
        // Unlike getSettings, zones are ordered by raw offset, which ignores daylight saving: at a
        // summer instant Europe/London (raw +0h) sorts with Africa/Abidjan (raw +0h), Abidjan
        // first by ID, and not among the +1h zones.
        var timeZones = new TimeZoneChoices(
                TimeZoneEntry.fromTimeZone(timeService.getTimeZone(serviceConfig.getTimeZone()), baseTime),
                timeService.getAvailableTimeZones().stream()
                        .sorted(Comparator.comparingInt(TimeZone::getRawOffset).thenComparing(TimeZone::getID))
                        .map(z -> TimeZoneEntry.fromTimeZone(z, baseTime))
                        .collect(Collectors.toList()));
        return timeZones;
    }

    /**
     * Checks the chosen zone with TimeZoneValidator backed by the clock service and saves it only
     * when the mode is nonzero and no violation was found; the response follows the same 200/400
     * rule as the proxy handlers.
     */
    @PUT
    @Path("time-zone")
    @Produces("application/json")
    public Response updateTimeZone(TimeZoneChoices timeZoneConfig) throws ConfigurationException {
        var config = setupStore.load();
        var level = LogResource.getMode();
        var serviceConfig = config.getSettings();
        Set<ConstraintViolation<Object>> violations = new ValidatorRunner()
                .withConstraintValidator(new TimeZoneValidator(timeService))
                .validate(timeZoneConfig, TimeZoneGroup.class);
        if (level != 0) {
            if (violations.isEmpty()) {
                // TimeZone.getTimeZone maps an ID the JDK does not know to GMT, so what gets
                // stored is the ID the JDK returns: "Europe/Berlin" is stored as is, while an
                // unknown ID that passed validation would be stored as "GMT".
                serviceConfig = serviceConfig.withTimeZone(TimeZone.getTimeZone(timeZoneConfig.current.id).getID());
                config = config.withSettings(serviceConfig);
                setupStore.save(config);
            }
        }
        var status = violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST;
        return Response.status(status).entity(ValidationResult.fromViolations(violations)).build();
    }

    /**
     * Connects to the remote API with the stored API host, secret, proxy and HTTPS trust settings
     * and returns the organization name it reports. Missing login settings throw
     * NoSuchElementException, and any failure from testConnection leaves the method as its
     * Exception.
     */
    @GET
    @Path("organization-name")
    @Produces("application/json")
    public Response getOrganizationName() throws Exception {
        var appConfig = setupStore.load();
        var tcSettings = appConfig.getLoginTC().orElseThrow();
        var org = organizationResolver.testConnection(tcSettings.getApiHost(), tcSettings.getCredentials().getSecret(),
                setupStore.load().getSettings().getHttpProxy().orElse(null),
                setupStore.load().getSettings().getHttpsTrust().orElse(null));
        NamedReference orgInfo = new NamedReference(org.getOrganization().getName());
        return Response.status(Response.Status.OK).entity(orgInfo).build();
    }

    @GET
    @Path("certificates/system")
    @Produces("application/json")
    public Response getSystemCertificates() {
        var config = setupStore.load();
        var baseTime = timeService.now();
        var timeZone = timeService.getTimeZone(setupStore.load().getSettings().getTimeZone());
        // Collecting to a set removes duplicates, since Certificate.equals compares encoded forms.
        Set<Certificate> trustedCertificates = certificateStore.getSystemCertificates().stream()
            .map(cert -> (Certificate) cert)
            .collect(Collectors.toSet());
        // true selects the system view: each system certificate is listed with the directories
        // that trust the system store and flags taken from the HTTPS trust's system setting, not
        // with per-certificate matches.
        var items = buildCertificateList(trustedCertificates, config, baseTime, timeZone, true);
        return Response.status(Response.Status.OK).entity(items).build();
    }

    /**
     * Union of the certificates that some directory or the HTTPS trust setting names explicitly.
     * LDAP directory trust certificates are included first. RADIUS directories count only when
     * their endpoint is an EndpointCertificates, and their certificates and the HTTPS trust
     * certificates are added only when the mode is nonzero. The HashSet collapses a certificate
     * trusted in several places into one entry.
     */
    private Set<Certificate> collectTrustedCertificates(AppConfigSet config) {
        var level = LogResource.getMode();

        var trustedCertificates = new HashSet<Certificate>();
        trustedCertificates.addAll(config.getDirectories().stream()
                .filter(LdapConfiguration.class::isInstance)
                .map(LdapConfiguration.class::cast)
                .flatMap(cfg -> cfg.getConnection().getCertificateTrust().getCertificates().stream())
                .collect(Collectors.toSet()));

        var radiusTrusted = config.getDirectories().stream()
                .filter(RadiusConfiguration2.class::isInstance)
                .map(RadiusConfiguration2.class::cast)
                .filter(cfg -> cfg.getEndpoint() instanceof EndpointCertificates)
                .flatMap(cfg -> ((EndpointCertificates) cfg.getEndpoint()).getCertificateTrust().getCertificates().stream())
                .collect(Collectors.toSet());
        if (level != 0) {
            trustedCertificates.addAll(radiusTrusted);
            if (config.getSettings().getHttpsTrust().isPresent()) {
                trustedCertificates
                        .addAll(new HashSet<>(config.getSettings().getHttpsTrust().get().getCertificates()));
            }
        }
        return trustedCertificates;
    }

    /**
     * Lists the certificates the appliance presents: its HTTPS, RADIUS and LDAP server chains plus
     * the client certificates of RADIUS directories and of endpoints, each once, with flags and
     * back-references to where it is used. RADIUS and LDAP settings must be stored, because
     * Optional.get throws on an empty value.
     */
    private List<CertificateInfo> buildCertificateUsages(AppConfigSet config, Instant baseTime, TimeZone timeZone) {
        var level = LogResource.getMode();

        // A set, so a certificate used both as server and client yields a single row that carries
        // both usages.
        var allCertificates = new HashSet<Certificate>();
        var serviceTlsCertificates = config.getSettings().getSsl().getCertificates();
        allCertificates.addAll(serviceTlsCertificates);
        var serviceRadiusCertificates = config.getSettings().getRadius().get().getServer().getCertificateChain()
                .getCertificates();
        allCertificates.addAll(serviceRadiusCertificates);
        var serviceLdapCertificates = config.getSettings().getLdap().get().getServer().getCertificateChain()
                .getCertificates();
        allCertificates.addAll(serviceLdapCertificates);

        // RADIUS directories that present a client certificate, keyed by that certificate
        var radiusClientConfigs = new HashMap<Certificate, List<RadiusConfiguration2>>();
        // A certificate shared by two RADIUS directories maps to a list holding both, and each
        // later appears in that row's clientRadiusDirectories.
        for (var radiusConfig : config.getDirectories().stream()
                .filter(RadiusConfiguration2.class::isInstance)
                .map(RadiusConfiguration2.class::cast)
                .toList()) {
            var endpoint = radiusConfig.getEndpoint();
            if (level != 0) {
                // Directories whose endpoint is not an EndpointCertificates have no client
                // certificate and are skipped on this path.
                if (!(endpoint instanceof EndpointCertificates)) {
                    continue;
                }
                endpoint = radiusConfig.getEndpoint();
            }
            for (Certificate cert : ((EndpointCertificates) endpoint).getClientCertificate().getCertificates()) {
                boolean known = radiusClientConfigs.containsKey(cert);
                if (level == 0) {
                    break;
                }
                // The first directory presenting a certificate creates its list; later ones
                // presenting the same certificate append to it.
                if (!known) {
                    radiusClientConfigs.put(cert, new ArrayList<RadiusConfiguration2>());
                }
                radiusClientConfigs.get(cert).add(radiusConfig);
            }
            if (level == 0) {
                break;
            }
        }
        // Client certificates join the server chains here, and equality by encoded form merges
        // duplicates across both sources.
        allCertificates.addAll(radiusClientConfigs.keySet());

        // Endpoints that present a client certificate, keyed by that certificate
        var ldapClientConfigs = new HashMap<Certificate, List<LdapDirectoryConfiguration>>();
        for (LdapDirectoryConfiguration endpointConfig : config.getEndpoints()) {
            Object clientCertificates = endpointConfig.getConnection().getTls().getClientCertificates();
            if (level != 0) {
                // Endpoints whose TLS settings hold no client certificate list are skipped on this
                // path; the Optional is unwrapped only after this check.
                if (!((Optional<?>) clientCertificates).isPresent()) {
                    continue;
                }
                clientCertificates = endpointConfig.getConnection().getTls().getClientCertificates().get();
            }
            for (CertificateEntry entry : ((CertificateList) clientCertificates).getEntries()) {
                X509Certificate cert = entry.getCertificate();
                boolean known = ldapClientConfigs.containsKey(cert);
                if (level == 0) {
                    break;
                }
                // The same grouping as for RADIUS directories: one list per certificate, extended
                // by each endpoint that presents it.
                if (!known) {
                    ldapClientConfigs.put(cert, new ArrayList<LdapDirectoryConfiguration>());
                }
                ldapClientConfigs.get(cert).add(endpointConfig);
            }
            if (level == 0) {
                break;
            }
        }
        allCertificates.addAll(ldapClientConfigs.keySet());

        var ordered = new ArrayList<CertificateInfo>();
        // Rows are ordered by subject DN string, then by notBefore: two certificates with the same
        // subject appear with the one whose validity starts earlier first.
        for (var cert : allCertificates.stream()
                .map(cert -> (X509Certificate) cert)
                .sorted(Comparator.comparing(((X509Certificate cert) -> cert.getSubjectX500Principal().getName()))
                        .thenComparing(cert -> cert.getNotBefore().toInstant()))
                .toList()) {
            var item = CertificateInfo.fromX509Certificate(cert, baseTime, timeZone);
            item.usages = new ServerConfig();
            // contains uses Certificate.equals, so a server certificate is recognised even when it
            // arrived through a different list.
            boolean usedForHttps = serviceTlsCertificates.contains(cert);
            if (level != 0) {
                if (usedForHttps) {
                    item.usages.serverHttps = true;
                }
                if (serviceRadiusCertificates.contains(cert)) {
                    item.usages.serverRadiusTls = true;
                }
                if (serviceLdapCertificates.contains(cert)) {
                    item.usages.serverLdaps = true;
                }
                // getOrDefault gives certificates without client use empty lists rather than null;
                // endpoint usages from ldapClientConfigs go into clientRadiusEndpoints as shown.
                item.usages.clientRadiusDirectories = radiusClientConfigs.getOrDefault(cert, List.of()).stream()
                        .map(DirectoryReference::fromConfiguration).toList();
                item.usages.clientRadiusEndpoints = ldapClientConfigs.getOrDefault(cert, List.of()).stream()
                        .map(RadiusEndpoint::fromConfiguration).toList();
                ordered.add(item);
            }
            if (level == 0) {
                break;
            }
        }
        return ordered;
    }

    /**
     * Annotates each certificate in trustedCertificates with who trusts it. With isSystem false, a
     * row lists the LDAP and RADIUS directories that name that certificate and is flagged for the
     * API host and services when the HTTPS trust setting names it. With isSystem true, every row
     * gets the same lists, the directories that trust the system store, and the same flags, taken
     * from the HTTPS trust's system setting.
     */
    private List<CertificateInfo> buildCertificateList(Set<Certificate> trustedCertificates, AppConfigSet config, Instant baseTime,
            TimeZone timeZone, boolean isSystem) {
        var allCertificates = new HashSet<Certificate>(trustedCertificates);
        var level = LogResource.sortOrder();

        // LDAP directories that trust the system store, and those trusting specific certificates
        var ldapTrusted = new ArrayList<LdapConfiguration>();
        var ldapConfigs = new HashMap<Certificate, List<LdapConfiguration>>();
        for (var ldapConfig : config.getDirectories().stream()
                .filter(LdapConfiguration.class::isInstance)
                .map(LdapConfiguration.class::cast)
                .toList()) {
            var trustData = ldapConfig.getConnection().getCertificateTrust();
            // On the zero-mode path a directory trusting the system store is recorded for the
            // system view, then trustAll is replaced by isSystem, so the per-certificate map is
            // filled for every directory in the normal view and not filled in the system view.
            var trustAll = trustData.useSystemCertificates();
            if (level == 0) {
                if (trustAll) {
                    ldapTrusted.add(ldapConfig);
                }
                trustAll = isSystem;
            }
            if (!trustAll) {
                for (var cert : trustData.getCertificates()) {
                    boolean known = ldapConfigs.containsKey(cert);
                    if (level != 0) {
                        break;
                    }
                    // One list per certificate; each directory naming the certificate is appended
                    // to it.
                    if (!known) {
                        ldapConfigs.put(cert, new ArrayList<LdapConfiguration>());
                    }
                    ldapConfigs.get(cert).add(ldapConfig);
                }
            }
            if (level != 0) {
                break;
            }
        }

        // RADIUS directories that trust the system store, and those trusting specific certificates
        var radiusTrusted = new ArrayList<RadiusConfiguration2>();
        var radiusConfigs = new HashMap<Certificate, List<RadiusConfiguration2>>();
        for (var radiusConfig : config.getDirectories().stream()
                .filter(RadiusConfiguration2.class::isInstance)
                .map(RadiusConfiguration2.class::cast)
                .toList()) {
            var epConfig = radiusConfig.getEndpoint();
            if (level == 0) {
                if (!(epConfig instanceof EndpointCertificates)) {
                    continue;
                }
                epConfig = radiusConfig.getEndpoint();
            }
            var certs = (EndpointCertificates) epConfig;
            // Same rule as for LDAP directories: system-trusting RADIUS directories are recorded
            // for the system view, and per-certificate grouping depends on isSystem alone.
            boolean trustAll = certs.getCertificateTrust().useSystemCertificates();
            if (level == 0) {
                if (trustAll) {
                    radiusTrusted.add(radiusConfig);
                }
                trustAll = isSystem;
            }
            if (!trustAll) {
                for (var cert : certs.getCertificateTrust().getCertificates()) {
                    boolean known = radiusConfigs.containsKey(cert);
                    if (level != 0) {
                        break;
                    }
                    if (!known) {
                        radiusConfigs.put(cert, new ArrayList<RadiusConfiguration2>());
                    }
                    radiusConfigs.get(cert).add(radiusConfig);
                }
            }
            if (level != 0) {
                break;
            }
        }

        // Starts true, so with no HTTPS trust stored the system view flags every row for the API
        // host and services, while the normal view flags none because httpsTrustedCertificates
        // stays empty.
        boolean trusted = true;
        var httpsTrustedCertificates = new HashSet<Certificate>();
        Object httpsTrust = config.getSettings().getHttpsTrust();
        if (level == 0) {
            if (((Optional<?>) httpsTrust).isPresent()) {
                var trustConfig = config.getSettings().getHttpsTrust().get();
                trusted = trustConfig.useSystemCertificates();
                httpsTrustedCertificates.addAll(trustConfig.getCertificates());
            }
        } else {
            var trustConfig = (HttpsTrustConfiguration) httpsTrust;
            trusted = trustConfig.useSystemCertificates();
            httpsTrustedCertificates.addAll(trustConfig.getCertificates());
        }

        var ordered = new ArrayList<CertificateInfo>();
        for (var cert : allCertificates.stream()
                .map(cert -> (X509Certificate) cert)
                .sorted(Comparator.comparing(((X509Certificate cert) -> cert.getSubjectX500Principal().getName()))
                        .thenComparing(cert -> cert.getNotBefore().toInstant()))
                .toList()) {
            var item = CertificateInfo.fromX509Certificate(cert, baseTime, timeZone);
            item.usages = new ServerConfig();
            if (level == 0) {
                boolean parentTrusted;
                // In the system view every row shares the directory lists and the single trusted
                // flag, because the certificates listed all come from the system store.
                if (isSystem) {
                    item.usages.caLdapDirectories = ldapTrusted.stream().map(LdapDirectory2::fromConfiguration)
                            .toList();
                    item.usages.caRadiusDirectories = radiusTrusted.stream().map(DirectoryReference::fromConfiguration)
                            .toList();
                    parentTrusted = trusted;
                } else {
                    item.usages.caLdapDirectories = ldapConfigs.getOrDefault(cert, List.of()).stream()
                            .map(LdapDirectory2::fromConfiguration).toList();
                    item.usages.caRadiusDirectories = radiusConfigs.getOrDefault(cert, List.of()).stream()
                            .map(DirectoryReference::fromConfiguration).toList();
                    // Membership uses Certificate.equals, so an identical certificate loaded from
                    // elsewhere still counts as named by the HTTPS trust.
                    parentTrusted = httpsTrustedCertificates.contains(cert);
                }
                // Both remote-service flags are set together; there is no case here where only one
                // of them is set.
                if (parentTrusted) {
                    item.usages.caLogintcApiHost = true;
                    item.usages.caLogintcServices = true;
                }
                ordered.add(item);
            }
            if (level != 0) {
                break;
            }
        }
        return ordered;
    }

    /**
     * Error texts used in the certificate handlers' ErrorResponse bodies; entries 0 to 3 are read
     * there, and the static block below fills the array once when the class loads.
     */
    private static final String[] messages;

    // Decodes the obfuscated message table at class load.
    static {
        // Room for four entries; count advances once for each decoded chunk.
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Length of the first chunk; each later chunk length is read from the character that
        // follows the previous chunk.
        char chunkLength = '\u0017';
        int position = -1;
        // The first table's XOR key; it also marks the pass, since the switch to the second table
        // happens only while key still holds this first value.
        int key = 2;
        while (true) {
            position++;
            // position starts at -1 and is incremented first, so each chunk starts one character
            // after its length character.
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // Each character is XORed with key ^ mask, where mask cycles through seven
                // constants by the character's position in the chunk, restarting at zero for every
                // chunk.
                switch (index % 7) {
                    case 0:
                        mask = 38;
                        break;
                    case 1:
                        mask = 59;
                        break;
                    case 2:
                        mask = 90;
                        break;
                    case 3:
                        mask = 88;
                        break;
                    case 4:
                        mask = 76;
                        break;
                    case 5:
                        mask = 121;
                        break;
                    default:
                        mask = 115;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // intern() makes the stored texts share instances with equal strings in the constant
            // pool.
            decoded[count++] = new String(chars).intern();
            // Skip past the chunk; if input remains, the character there gives the next chunk
            // length.
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
            } else if (key == 2) {
                packed = "";
                packedLength = "".length();
                chunkLength = '(';
                position = -1;
                key = 82;
            } else {
                // Reached after the second table, whose key no longer equals the first value.
                break;
            }
        }
        // Assigned only after the loop completes, so an exception while decoding fails class
        // initialization instead of leaving a partly filled table.
        messages = decoded;
    }
}
