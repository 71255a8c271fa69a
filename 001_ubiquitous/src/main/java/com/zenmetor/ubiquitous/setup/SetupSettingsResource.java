/*
 * Serves the connector's settings over REST under setup/settings: HTTP proxy, HTTPS trust, syslog,
 * three TLS server keystores (admin panel, RADIUS, LDAP), time zone, organization name and
 * certificate inventories. Each GET reads the current configuration from the ConfigurationStore
 * and maps it to a view model, formatting certificate dates with the clock's instant and the
 * configured zone. Each PUT validates the body, builds a new configuration through the with...
 * methods and hands the whole result to setConfig. Each POST .../validations runs the same checks
 * as its PUT, sometimes with more validation groups, and never saves. The three keystore endpoints
 * share buildTlsKeyMaterial, which loads the uploaded material and checks that the certificates
 * match a private key.
 */
package com.zenmetor.ubiquitous.setup;

import com.zenmetor.ubiquitous.model.AppCapabilities;
import com.zenmetor.ubiquitous.model.CaLdapDirectory;
import com.zenmetor.ubiquitous.model.CertificateInfo;
import com.zenmetor.ubiquitous.model.DefaultSettings;
import com.zenmetor.ubiquitous.model.ErrorDetail;
import com.zenmetor.ubiquitous.model.ErrorsResult;
import com.zenmetor.ubiquitous.model.HttpProxy;
import com.zenmetor.ubiquitous.model.HttpsTrust;
import com.zenmetor.ubiquitous.model.ClientKeystoreC;
import com.zenmetor.ubiquitous.model.NamedReference;
import com.zenmetor.ubiquitous.model.RadiusDirectory;
import com.zenmetor.ubiquitous.model.RadiusEndpoint;
import com.zenmetor.ubiquitous.model.ClientKeystoreB;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.model.ServerSettings;
import com.zenmetor.ubiquitous.model.ClientKeystoreA;
import com.zenmetor.ubiquitous.model.SyslogSettings;
import com.zenmetor.ubiquitous.model.TimeZoneOption;
import com.zenmetor.ubiquitous.model.TimeZoneSettings;
import com.zenmetor.ubiquitous.api.model.group.HttpProxyGroup;
import com.zenmetor.ubiquitous.api.model.group.HttpProxyValidationGroup;
import com.zenmetor.ubiquitous.api.model.group.HttpsTrustGroup;
import com.zenmetor.ubiquitous.api.model.group.HttpsTrustValidationGroup;
import com.zenmetor.ubiquitous.api.model.group.LdapKeystoreGroup;
import com.zenmetor.ubiquitous.api.model.group.RadiusKeystoreGroup;
import com.zenmetor.ubiquitous.api.model.group.SslKeystoreGroup;
import com.zenmetor.ubiquitous.api.model.group.SyslogGroup;
import com.zenmetor.ubiquitous.api.model.group.TimeZoneGroup;
import com.zenmetor.ubiquitous.validation.ConstraintValidatorRunner;
import com.zenmetor.ubiquitous.validation.HttpProxyConnectionValidator;
import com.zenmetor.ubiquitous.validation.HttpsTrustConnectionValidator;
import com.zenmetor.ubiquitous.validation.ProxyConstraintValidator;
import com.zenmetor.ubiquitous.validation.TimeZoneValidator;
import com.zenmetor.ubiquitous.a.c.Authorized;
import com.zenmetor.ubiquitous.a.c.ConnectorSetupComplete;
import com.zenmetor.ubiquitous.api.material.KeyStoreLoader;
import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.config.BinaryValue;
import com.zenmetor.ubiquitous.config.TlsTransport;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.ConfigurationException;
import com.zenmetor.ubiquitous.config.Settings;
import com.zenmetor.ubiquitous.config.LdapDirectory;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.LdapSecurityConfiguration;
import com.zenmetor.ubiquitous.config.ServerConfiguration2;
import com.zenmetor.ubiquitous.config.TlsConfiguration2;
import com.zenmetor.ubiquitous.config.RadiusConfiguration;
import com.zenmetor.ubiquitous.config.ServerConfiguration;
import com.zenmetor.ubiquitous.config.TlsConfiguration;
import com.zenmetor.ubiquitous.config.AdminPanel;
import com.zenmetor.ubiquitous.config.SyslogConfiguration;
import com.zenmetor.ubiquitous.crypto.CertificateUtil;
import com.zenmetor.ubiquitous.keys.KeyEncoder;
import com.zenmetor.ubiquitous.crypto.keys.KeyMaterialResult;
import com.zenmetor.ubiquitous.keys.PrivateKeyDecoder;
import com.zenmetor.ubiquitous.crypto.keys.TlsServerType;
import com.zenmetor.ubiquitous.crypto.keys.UnsupportedKeyMaterialException;
import com.zenmetor.ubiquitous.ldap.Appliance;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.ldap.CertificateChain;
import com.zenmetor.ubiquitous.ldap.TimeProvider;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.validation.ConstraintViolation;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Endpoints to read, validate and update the connector settings.
 */
@Authorized
@ConnectorSetupComplete
@Path("setup/settings")
@ApplicationScoped
public class SetupSettingsResource {

    /**
     * Source of the whole configuration on every request. Updates read it once, derive a new
     * configuration object and write it back with setConfig.
     */
    @Inject
    private ConfigurationStore configurationService;

    /**
     * Receives the new admin panel certificate chain after updateSsl saves it. It also supplies
     * the system certificates listed by getSystemCertificates.
     */
    @Inject
    private Appliance appliance;

    /**
     * Supplies the current instant and resolves time zone IDs. Certificate views and time zone
     * options are computed against these values.
     */
    @Inject
    private TimeProvider clock;

    /**
     * Builds API clients from the stored host, key, proxy and trust settings, both for connection
     * validators and for the organization lookup.
     */
    @Inject
    private ExchangeFactory exchangeFactory;

    /**
     * Collects every section into one ServerSettings. A missing RADIUS, LDAP or login
     * configuration makes orElseThrow fail the whole request instead of leaving that section
     * empty.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public ServerSettings getSettings() throws Exception {
        var config = this.configurationService.getConfig();
        var now = this.clock.now();
        var zone = this.clock.zoneById(this.configurationService.getConfig().getSettings().getTimeZoneId());
        // Unlike getHttpProxy, which returns an empty HttpProxy, this summary sends null when no
        // proxy is configured. Syslog below follows the same pattern.
        var proxy = config.getSettings().getHttpProxy().map(v -> HttpProxy.fromConfiguration(v)).orElseGet(() -> null);
        var trust = config.getSettings().getHttpTrust().map(v -> HttpsTrust.fromConfiguration(v, now, zone)).orElseGet(() -> new HttpsTrust());
        var syslog = config.getSettings().getSyslog().map(v -> SyslogSettings.fromConfiguration(v)).orElseGet(() -> null);
        var ssl = config.getSettings().getAdminPanel();
        var sslKeystore = new ClientKeystoreA();
        // Each stored certificate becomes a CertificateInfo whose dates are judged against now in
        // the configured zone. The same mapping is repeated in getSsl, getRadius and getLdap.
        sslKeystore.certificateObjects = ssl.getCertificates().stream().map(x -> x).map(v -> CertificateInfo.fromX509Certificate(v, now, zone)).toList();
        // The first certificate of the chain is the one flagged as paired with the stored private
        // key. getFirst throws on an empty list, so the stored chain must hold at least one
        // certificate.
        sslKeystore.certificateObjects.getFirst().hasKey = true;
        var radius = config.getSettings().getRadius().orElseThrow();
        var radiusKeystore = new ClientKeystoreB();
        radiusKeystore.certificateObjects = radius.getTls().getServer().getCertificates().stream().map(x -> x).map(v -> CertificateInfo.fromX509Certificate(v, now, zone)).toList();
        radiusKeystore.certificateObjects.getFirst().hasKey = true;
        var ldap = config.getSettings().getLdap().orElseThrow();
        var ldapKeystore = new ClientKeystoreC();
        ldapKeystore.certificateObjects = ldap.getTls().getServer().getCertificates().stream().map(x -> x).map(v -> CertificateInfo.fromX509Certificate(v, now, zone)).toList();
        ldapKeystore.certificateObjects.getFirst().hasKey = true;
        var currentTimeZoneOption = TimeZoneOption.fromTimeZone(clock.zoneById(config.getSettings().getTimeZoneId()), now);
        // Options are ordered by the offset in effect at now, then by ID. This differs from
        // getTimeZone, which uses the raw offset: a zone at +1h that observes summer time sorts
        // with the +2h zones here during summer but with +1h there.
        var timeZoneOptions = clock.availableZones().stream().sorted(Comparator.comparingInt((TimeZone tz) -> tz.getOffset(now.toEpochMilli()) ).thenComparing(TimeZone::getID)).map(v -> TimeZoneOption.fromTimeZone(v, now)).collect(Collectors.toList());
        var timeZone = new TimeZoneSettings(currentTimeZoneOption, timeZoneOptions);
        var credentials = configurationService.getConfig().getLoginTc().orElseThrow();
        // Server and client identity certificates, each tagged with where it is used.
        var certificateViews = this.buildCertificateViews(config, now, zone);
        var trustedCertificates = this.collectTrustedCertificates(config);
        // Certificates trusted by directories and by the HTTPS trust list. With forSystem false,
        // each view lists only the directories that name it explicitly.
        var trustedCertificateViews = this.buildCertificateViewsFor(trustedCertificates, config, now, zone, false);
        return new ServerSettings(credentials.getApiHost(), proxy, trust, syslog, sslKeystore, radiusKeystore, ldapKeystore, timeZone, certificateViews, trustedCertificateViews);
    }

    @GET
    @Path("http-proxy")
    @Produces({MediaType.APPLICATION_JSON})
    public HttpProxy getHttpProxy() {
        // Falls back to an empty HttpProxy so the client always gets an object, even when no proxy
        // is stored.
        return this.configurationService.getConfig().getSettings().getHttpProxy().map(v -> HttpProxy.fromConfiguration(v)).orElseGet(() -> new HttpProxy());
    }

    /**
     * Saves the proxy after validating it against the stored proxy and through a connection check.
     * A null body skips validation and clears the proxy setting.
     */
    @PUT
    @Path("http-proxy")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateHttpProxy(HttpProxy proxy) throws ConfigurationException {
        var config = this.configurationService.getConfig();
        var connectorConfig = config.getSettings();
        var apiCredentialsConfig = config.getLoginTc().orElseThrow();
        // Either stored value may be null. The validators and the conversion below receive the
        // nulls as they are.
        var proxyConfig = connectorConfig.getHttpProxy().orElseGet(() -> null);
        var trustConfig = connectorConfig.getHttpTrust().orElseGet(() -> null);
        // Starts empty so that a null body counts as valid and falls through to clearing the
        // proxy.
        Set<ConstraintViolation<HttpProxy>> violations = Set.of();
        if (proxy != null)
            violations = new ConstraintValidatorRunner()
                    .withConstraintValidator(new ProxyConstraintValidator(proxyConfig))
                    .withConstraintValidator(new HttpProxyConnectionValidator(this.exchangeFactory, apiCredentialsConfig, trustConfig))
                    .validate(proxy,
                            HttpProxyGroup.class);
        if (violations.isEmpty()) {
            // The cast only gives var the config HttpProxy type. The value stays null when the
            // body is null.
            var to = (com.zenmetor.ubiquitous.config.HttpProxy) null;
            if (proxy != null)
                to = proxyConfig == null ? proxy.toNewConfiguration() : proxy.toExistingConfiguration(proxyConfig);
            // Each with... call returns the object assigned here. Only the final setConfig call
            // makes the change visible to later requests.
            connectorConfig = connectorConfig.withHttpProxy(to);
            config = config.withSettings(connectorConfig);
            this.configurationService.setConfig(config);
        }
        // The body is always Result.fromViolations, even on success with an empty set. The status
        // alone tells 200 from 400.
        return Response
                .status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
                .entity(Result.fromViolations(violations))
                .build();
    }

    /**
     * Runs the save checks plus HttpProxyValidationGroup. This connection validator also receives
     * the stored proxy, which the one in updateHttpProxy does not. Nothing is persisted.
     */
    @POST
    @Path("http-proxy/validations")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response validateHttpProxy(HttpProxy proxy) {
        var config = this.configurationService.getConfig();
        var connectorConfig = config.getSettings();
        var apiCredentialsConfig = config.getLoginTc().orElseThrow();
        var proxyConfig = connectorConfig.getHttpProxy().orElseGet(() -> null);
        var trustConfig = connectorConfig.getHttpTrust().orElseGet(() -> null);
        Set<ConstraintViolation<HttpProxy>> violations = Set.of();
        if (proxy != null)
            violations = new ConstraintValidatorRunner()
                    .withConstraintValidator(new ProxyConstraintValidator(proxyConfig))
                    .withConstraintValidator(new HttpProxyConnectionValidator(this.exchangeFactory, apiCredentialsConfig, trustConfig, proxyConfig))
                    .validate(proxy,
                            HttpProxyGroup.class,
                            HttpProxyValidationGroup.class);
        return Response
                .status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
                .entity(Result.fromViolations(violations))
                .build();
    }

    /**
     * Saving the HTTPS trust runs only HttpsTrustGroup, with no connection validator. Connectivity
     * is tested only by the validations endpoint. A null body passes and clears the trust setting.
     */
    @PUT
    @Path("https-trust")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateHttpsTrust(HttpsTrust trust) throws ConfigurationException {
        var config = this.configurationService.getConfig();
        var connectorConfig = config.getSettings();
        Set<ConstraintViolation<HttpsTrust>> violations = Set.of();
        if (trust != null)
            violations = new ConstraintValidatorRunner()
                    .validate(trust,
                            HttpsTrustGroup.class);
        if (violations.isEmpty()) {
            var to = (HttpTrust) null;
            if (trust != null)
                to = trust.toConfiguration();
            connectorConfig = connectorConfig.withHttpTrust(to);
            config = config.withSettings(connectorConfig);
            this.configurationService.setConfig(config);
        }
        return Response
                .status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
                .entity(Result.fromViolations(violations))
                .build();
    }

    /**
     * Tests the trust settings through a connection check that uses the stored API credentials and
     * the stored proxy (which may be null), and adds HttpsTrustValidationGroup to the groups.
     * Nothing is saved.
     */
    @POST
    @Path("https-trust/validations")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response validateHttpsTrust(HttpsTrust trust) {
        var config = this.configurationService.getConfig();
        var connectorConfig = config.getSettings();
        var apiCredentialsConfig = config.getLoginTc().orElseThrow();
        var proxyConfig = connectorConfig.getHttpProxy().orElseGet(() -> null);
        Set<ConstraintViolation<HttpsTrust>> violations = Set.of();
        if (trust != null)
            violations = new ConstraintValidatorRunner()
                    .withConstraintValidator(new HttpsTrustConnectionValidator(this.exchangeFactory, apiCredentialsConfig, proxyConfig))
                    .validate(trust,
                            HttpsTrustGroup.class,
                            HttpsTrustValidationGroup.class);
        return Response
                .status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
                .entity(Result.fromViolations(violations))
                .build();
    }

    @GET
    @Path("https-trust")
    @Produces({MediaType.APPLICATION_JSON})
    public HttpsTrust getHttpsTrust() {
        var config = this.configurationService.getConfig().getSettings();
        var now = this.clock.now();
        var zone = this.clock.zoneById(config.getTimeZoneId());
        // When no trust configuration is stored, returns a default HttpsTrust, the same fallback
        // getSettings uses.
        return config.getHttpTrust().map(v -> HttpsTrust.fromConfiguration(v, now, zone)).orElseGet(() -> new HttpsTrust());
    }

    @GET
    @Path("syslog")
    @Produces({MediaType.APPLICATION_JSON})
    public SyslogSettings getSyslog() {
        return this.configurationService.getConfig().getSettings().getSyslog().map(v -> SyslogSettings.fromConfiguration(v)).orElseGet(() -> new SyslogSettings());
    }

    /**
     * Constraints are checked only for an enabled syslog. A disabled request is saved without
     * validation, and the success body is DefaultSettings rather than a Result.
     */
    @PUT
    @Path("syslog")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateSyslog(SyslogSettings syslog) throws ConfigurationException {
        if (syslog.enabled) {
            var violations = new ConstraintValidatorRunner().validate(syslog, SyslogGroup.class);
            if (!violations.isEmpty()) {
                return Response
                        .status(Response.Status.BAD_REQUEST)
                        .entity(Result.fromViolations(violations))
                        .build();
            }
        }
        var newConnectorInfo = (Settings) null;
        // When disabled, null is passed to withSyslog. When enabled, host, port, transport and
        // facility are copied into a new SyslogConfiguration, with the port run through
        // Integer.valueOf.
        var to = syslog.enabled ? new SyslogConfiguration(syslog.host, Integer.valueOf(syslog.port), syslog.transport, syslog.facility) : null;
        // Reads the configuration again instead of reusing an earlier copy, then replaces only the
        // syslog part of the settings.
        newConnectorInfo = this.configurationService.getConfig().getSettings().withSyslog(to);
        var configuration = this.configurationService.getConfig().withSettings(newConnectorInfo);
        this.configurationService.setConfig(configuration);
        return Response
                .status(Response.Status.OK)
                .entity(new DefaultSettings())
                .build();
    }

    @POST
    @Path("syslog/validations")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response validateSyslog(SyslogSettings syslog) {
        // A disabled syslog needs no checks, so validation reports success at once.
        if (!syslog.enabled) {
           return Response
                    .status(Response.Status.OK)
                    .entity(new DefaultSettings())
                    .build();
        }
        var violations = new ConstraintValidatorRunner().validate(syslog, SyslogGroup.class);
        return Response
                .status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
                .entity(Result.fromViolations(violations))
                .build();
    }

    /**
     * Loads certificates and a key from either PEM text or a keystore, then confirms they belong
     * together. A null response in the returned bundle means success, and certificates and
     * privateKey then hold the material to store. Unsupported material, an empty certificate list,
     * a key mismatch and a GeneralSecurityException each return an error response instead of
     * throwing. The storedKey supplier is called only when the upload has no private key, so
     * callers can pass a lookup that would fail when nothing is stored.
     */
    private static CertificateBundle buildTlsKeyMaterial(
            List<String> certificates,
            String key,
            List<String> keystore,
            String password,
            String alias,
            Supplier<BinaryValue> storedKey,
            TlsServerType tlsServerType) {
        var tlsMaterial = (KeyMaterialResult) null;
        try {
            // The tlsServerType value is passed to the loader. Admin panel uploads use
            // BROWSER_TLS_SERVER, while RADIUS and LDAP use ANY_TLS_SERVER.
            tlsMaterial = KeyStoreLoader.load(certificates, key, keystore, password, alias, tlsServerType);
        }
        catch (UnsupportedKeyMaterialException e) {
            return CertificateBundle.badRequest(KeyStoreLoader.toResult(e));
        }
        var tlsCertificates = tlsMaterial.certificates();
        if (tlsCertificates.isEmpty()) {
            // Material that parses but yields no certificate is rejected with an error built from
            // the two messageKeys entries.
            return CertificateBundle.badRequest(new ErrorsResult(ErrorDetail.of(messageKeys[0], messageKeys[1])));
        }
        var tlsKey = tlsMaterial.privateKey();
        try {
            // Without a new key, the currently stored key must match the uploaded certificates
            if (tlsKey == null) {
                // Only reached when the upload had no key. This lets a client replace the
                // certificate chain alone while keeping the stored key.
                tlsKey = new PrivateKeyDecoder().decode(storedKey.get().asString());
            }
            // A chain whose certificates do not match the key, whether uploaded or stored, gets
            // the generic error response and never reaches storage.
            if (!CertificateUtil.checkKeyMatch(tlsCertificates, tlsKey)) {
                return CertificateBundle.defaultError();
            }
        }
        catch (GeneralSecurityException e) {
            return CertificateBundle.defaultError();
        }
        return new CertificateBundle(tlsCertificates, tlsKey, null);
    }

    /**
     * Returns only the admin panel chain's certificate views. The first entry is flagged as
     * holding the key, so an empty stored chain makes getFirst throw.
     */
    @GET
    @Path("ssl")
    @Produces({MediaType.APPLICATION_JSON})
    public ClientKeystoreA getSsl() {
        var config = this.configurationService.getConfig();
        var now = this.clock.now();
        var zone = this.clock.zoneById(this.configurationService.getConfig().getSettings().getTimeZoneId());
        var ssl = config.getSettings().getAdminPanel();
        var sslKeystore = new ClientKeystoreA();
        sslKeystore.certificateObjects = ssl.getCertificates().stream().map(x -> x).map(v -> CertificateInfo.fromX509Certificate(v, now, zone)).toList();
        sslKeystore.certificateObjects.getFirst().hasKey = true;
        return sslKeystore;
    }

    /**
     * Validates the upload, checks the certificate and key pair, saves them as the admin panel
     * keystore, and then switches the running certificate chain. If any check fails, its response
     * is returned and nothing changes.
     */
    @PUT
    @Path("ssl")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateSsl(ClientKeystoreA ssl) throws Exception {
        var config = this.configurationService.getConfig();
        var violations = new ConstraintValidatorRunner().validate(ssl, SslKeystoreGroup.class);
        if (!violations.isEmpty()) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(Result.fromViolations(violations))
                    .build();
        }
        // The supplier reads the admin panel key from this request's config snapshot. It is only
        // invoked when the upload omits a key.
        var tlsBundle = buildTlsKeyMaterial(
                ssl.certificates,
                ssl.key,
                ssl.keystore,
                ssl.password,
                ssl.alias,
                () -> config.getSettings().getAdminPanel().getKey(),
                TlsServerType.BROWSER_TLS_SERVER);
        var tlsResponse = tlsBundle.response();
        if (tlsResponse == null) {
            var newConnectorInfo = config.getSettings();
            // The key is encoded by KeyEncoder and stored as a BinaryValue, which updateSsl reads
            // back through PrivateKeyDecoder on a later upload without a key.
            var newKey = new BinaryValue(new KeyEncoder().encode(tlsBundle.privateKey()));
            var newSslConfig = new AdminPanel(tlsBundle.certificates(), newKey);
            newConnectorInfo = newConnectorInfo.withAdminPanel(newSslConfig);
            var configuration = config.withSettings(newConnectorInfo);
            // The configuration is persisted first. If setConfig throws, the appliance keeps its
            // current chain.
            this.configurationService.setConfig(configuration);
            // Only the admin panel update pushes the new chain to the appliance and notifies it.
            // The RADIUS and LDAP updates only persist.
            this.appliance.setCertificateChain(new CertificateChain(tlsBundle.certificates(), tlsBundle.privateKey()));
            this.appliance.notifyCertificateChange();
            return Response
                    .status(Response.Status.OK)
                    .entity(new DefaultSettings())
                    .build();

        }
        return tlsResponse;
    }

    /**
     * Runs the same constraint and key-pair checks as updateSsl. It returns 200 with
     * DefaultSettings on success and never stores anything.
     */
    @POST
    @Path("ssl/validations")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response validateSsl(ClientKeystoreA ssl) {
        var config = this.configurationService.getConfig();
        var violations = new ConstraintValidatorRunner().validate(ssl, SslKeystoreGroup.class);
        if (!violations.isEmpty()) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(Result.fromViolations(violations))
                    .build();
        }
        var tlsBundle = buildTlsKeyMaterial(
                ssl.certificates,
                ssl.key,
                ssl.keystore,
                ssl.password,
                ssl.alias,
                () -> config.getSettings().getAdminPanel().getKey(),
                TlsServerType.BROWSER_TLS_SERVER);
        var tlsResponse = tlsBundle.response();
        // tlsBundle.response() is the same value as tlsResponse, so any error response from the
        // bundle is returned unchanged.
        return tlsResponse == null ? Response
                .status(Response.Status.OK)
                .entity(new DefaultSettings())
                .build() : tlsBundle.response();
    }

    /**
     * Same view as getSsl, built from the RADIUS TLS server certificates. orElseThrow fails when
     * RADIUS is not configured.
     */
    @GET
    @Path("radius")
    @Produces({MediaType.APPLICATION_JSON})
    public ClientKeystoreB getRadius() {
        var config = this.configurationService.getConfig();
        var now = this.clock.now();
        var zone = this.clock.zoneById(this.configurationService.getConfig().getSettings().getTimeZoneId());
        var radius = config.getSettings().getRadius().orElseThrow();
        var radiusKeystore = new ClientKeystoreB();
        radiusKeystore.certificateObjects = radius.getTls().getServer().getCertificates().stream().map(x -> x).map(v -> CertificateInfo.fromX509Certificate(v, now, zone)).toList();
        radiusKeystore.certificateObjects.getFirst().hasKey = true;
        return radiusKeystore;
    }

    /**
     * Saves the RADIUS TLS server chain and key after the shared key-pair check.
     */
    @PUT
    @Path("radius")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateRadius(ClientKeystoreB radius) throws Exception {
        var config = this.configurationService.getConfig();
        var violations = new ConstraintValidatorRunner().validate(radius, RadiusKeystoreGroup.class);
        if (!violations.isEmpty()) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(Result.fromViolations(violations))
                    .build();
        }
        var tlsBundle = buildTlsKeyMaterial(
                radius.certificates,
                radius.key,
                radius.keystore,
                radius.password,
                radius.alias,
                () -> config.getSettings().getRadius().orElseThrow().getTls().getServer().getKey(),
                TlsServerType.ANY_TLS_SERVER);
        var tlsResponse = tlsBundle.response();
        if (tlsResponse == null) {
            var newConnectorInfo = config.getSettings();
            var newKey = new BinaryValue(new KeyEncoder().encode(tlsBundle.privateKey()));
            // The stored RADIUS settings are replaced with a configuration built only from the new
            // server certificates and key.
            var newRadiusConfig = new RadiusConfiguration(new TlsConfiguration(new ServerConfiguration(tlsBundle.certificates(), newKey)));
            newConnectorInfo = newConnectorInfo.withRadius(newRadiusConfig);
            var configuration = config.withSettings(newConnectorInfo);
            this.configurationService.setConfig(configuration);
            return Response
                    .status(Response.Status.OK)
                    .entity(new DefaultSettings())
                    .build();

        }
        return tlsResponse;
    }

    /**
     * Checks a RADIUS keystore upload exactly as updateRadius does, without saving.
     */
    @POST
    @Path("radius/validations")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response validateRadius(ClientKeystoreB radius) {
        var config = this.configurationService.getConfig();
        var violations = new ConstraintValidatorRunner().validate(radius, RadiusKeystoreGroup.class);
        if (!violations.isEmpty()) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(Result.fromViolations(violations))
                    .build();
        }
        var tlsBundle = buildTlsKeyMaterial(
                radius.certificates,
                radius.key,
                radius.keystore,
                radius.password,
                radius.alias,
                () -> config.getSettings().getRadius().orElseThrow().getTls().getServer().getKey(),
                TlsServerType.ANY_TLS_SERVER);
        var tlsResponse = tlsBundle.response();
        return tlsResponse == null ? Response
                .status(Response.Status.OK)
                .entity(new DefaultSettings())
                .build() : tlsBundle.response();
    }

    /**
     * LDAP version of getSsl, built from the LDAP TLS server certificates. orElseThrow fails when
     * LDAP is not configured.
     */
    @GET
    @Path("ldap")
    @Produces({MediaType.APPLICATION_JSON})
    public ClientKeystoreC getLdap() {
        var config = this.configurationService.getConfig();
        var now = this.clock.now();
        var zone = this.clock.zoneById(this.configurationService.getConfig().getSettings().getTimeZoneId());
        var ldap = config.getSettings().getLdap().orElseThrow();
        var ldapKeystore = new ClientKeystoreC();
        ldapKeystore.certificateObjects = ldap.getTls().getServer().getCertificates().stream().map(x -> x).map(v -> CertificateInfo.fromX509Certificate(v, now, zone)).toList();
        ldapKeystore.certificateObjects.getFirst().hasKey = true;
        return ldapKeystore;
    }

    /**
     * Saves the LDAP TLS server chain and key, following the same steps as updateRadius with the
     * LDAP configuration types.
     */
    @PUT
    @Path("ldap")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateLdap(ClientKeystoreC ldap) throws Exception {
        var config = this.configurationService.getConfig();
        var violations = new ConstraintValidatorRunner().validate(ldap, LdapKeystoreGroup.class);
        if (!violations.isEmpty()) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(Result.fromViolations(violations))
                    .build();
        }
        var tlsBundle = buildTlsKeyMaterial(
                ldap.certificates,
                ldap.key,
                ldap.keystore,
                ldap.password,
                ldap.alias,
                () -> config.getSettings().getLdap().orElseThrow().getTls().getServer().getKey(),
                TlsServerType.ANY_TLS_SERVER);
        var tlsResponse = tlsBundle.response();
        if (tlsResponse == null) {
            var newConnectorInfo = config.getSettings();
            var newKey = new BinaryValue(new KeyEncoder().encode(tlsBundle.privateKey()));
            // The stored LDAP settings are replaced with a configuration that holds only the new
            // TLS server certificates and key.
            var newLdapConfig = new LdapSecurityConfiguration(new TlsConfiguration2(new ServerConfiguration2(tlsBundle.certificates(), newKey)));
            newConnectorInfo = newConnectorInfo.withLdap(newLdapConfig);
            var configuration = config.withSettings(newConnectorInfo);
            this.configurationService.setConfig(configuration);
            return Response
                    .status(Response.Status.OK)
                    .entity(new DefaultSettings())
                    .build();

        }
        return tlsResponse;
    }

    /**
     * Checks an LDAP keystore upload exactly as updateLdap does, without saving.
     */
    @POST
    @Path("ldap/validations")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response validateLdap(ClientKeystoreC ldap) {
        var config = this.configurationService.getConfig();
        var violations = new ConstraintValidatorRunner().validate(ldap, LdapKeystoreGroup.class);
        if (!violations.isEmpty()) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(Result.fromViolations(violations))
                    .build();
        }
        var tlsBundle = buildTlsKeyMaterial(
                ldap.certificates,
                ldap.key,
                ldap.keystore,
                ldap.password,
                ldap.alias,
                () -> config.getSettings().getLdap().orElseThrow().getTls().getServer().getKey(),
                TlsServerType.ANY_TLS_SERVER);
        var tlsResponse = tlsBundle.response();
        return tlsResponse == null ? Response
                .status(Response.Status.OK)
                .entity(new DefaultSettings())
                .build() : tlsBundle.response();
    }

    /**
     * Returns the configured zone and every available zone as options evaluated at now.
     */
    @GET
    @Path("time-zone")
    @Produces({MediaType.APPLICATION_JSON})
    public TimeZoneSettings getTimeZone() {
        var now = this.clock.now();
        var config = this.configurationService.getConfig().getSettings();
        var currentTimeZoneOption = TimeZoneOption.fromTimeZone(clock.zoneById(config.getTimeZoneId()), now);
        // Sorts by the raw offset, which ignores daylight saving, then by ID. getSettings orders
        // the same list by the offset in effect at now, so the two orders can differ.
        var timeZoneOptions = clock.availableZones().stream().sorted(Comparator.comparingInt(TimeZone::getRawOffset).thenComparing(TimeZone::getID)).map(v -> TimeZoneOption.fromTimeZone(v, now)).collect(Collectors.toList());
        return new TimeZoneSettings(currentTimeZoneOption, timeZoneOptions);
    }

    /**
     * Saves a new zone ID once TimeZoneValidator, given the clock, accepts the request. A rejected
     * request leaves the stored zone untouched and gets 400 with the violations.
     */
    @PUT
    @Path("time-zone")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateTimeZone(TimeZoneSettings timezone) throws ConfigurationException {
        var config = this.configurationService.getConfig();
        var connectorConfig = config.getSettings();
        var violations = new ConstraintValidatorRunner()
                .withConstraintValidator(new TimeZoneValidator(this.clock))
                .validate(timezone, TimeZoneGroup.class);
        if (violations.isEmpty()) {
            // TimeZone.getTimeZone returns GMT for an unknown ID. The stored value is the ID of
            // the zone it actually returns, so the validator above is what keeps an unknown ID
            // from quietly becoming GMT.
            var to = TimeZone.getTimeZone(timezone.current.id);
            connectorConfig = connectorConfig.withTimeZoneId(to.getID());
            config = config.withSettings(connectorConfig);
            this.configurationService.setConfig(config);
        }
        return Response
                .status(violations.isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST)
                .entity(Result.fromViolations(violations))
                .build();
    }

    /**
     * Contacts the API with the stored host, API key, proxy and trust to read the organization's
     * name. Any exception from building the client or making the call propagates out of the
     * method.
     */
    @GET
    @Path("organization-name")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getOrganizationName() throws Exception {
        var credentialsConfig = this.configurationService.getConfig().getLoginTc().orElseThrow();
        var proxyConfig = this.configurationService.getConfig().getSettings().getHttpProxy().orElseGet(() -> null);
        var trustConfig = this.configurationService.getConfig().getSettings().getHttpTrust().orElseGet(() -> null);
        var tenantClient = this.exchangeFactory.createExchange(credentialsConfig.getApiHost(), credentialsConfig.getApiKey().asString(), proxyConfig, trustConfig);
        return Response
                .status(Response.Status.OK)
                .entity(new NamedReference(tenantClient.getOrganization().getName()))
                .build();
    }

    /**
     * Lists the appliance's certificates. With forSystem true, every view carries the same usages:
     * the directories that rely on system certificates and, when all hosts are trusted, the two
     * API flags.
     */
    @GET
    @Path("certificates/system")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSystemCertificates() {
        var config = this.configurationService.getConfig();
        var now = this.clock.now();
        var zone = this.clock.zoneById(this.configurationService.getConfig().getSettings().getTimeZoneId());
        // Collecting into a Set drops duplicates, because Certificate.equals compares encoded
        // forms.
        Set<Certificate> trusted = this.appliance.getCertificates().stream().map(c -> c).collect(Collectors.toSet());
        var view = this.buildCertificateViewsFor(trusted, config, now, zone, true);
        return Response
                .status(Response.Status.OK)
                .entity(view)
                .build();
    }

    /**
     * Unions the certificates that LDAP directories, TLS-based RADIUS directories and the HTTPS
     * trust list name explicitly. A certificate named by several of them appears once.
     */
    private Set<Certificate> collectTrustedCertificates(UbiquitousConfig config) {
        var trusted = new HashSet<Certificate>();
        var ldapDirectoryCertificates = config.getDirectories().stream()
                .filter(LdapDirectory.class::isInstance)
                .map(LdapDirectory.class::cast)
                .flatMap(d -> d.getHostConfiguration().getEncryption().getCertificates().stream())
                .collect(Collectors.toSet());
        trusted.addAll(ldapDirectoryCertificates);
        // Only ClientConfig directories with a TlsTransport contribute. Their trust certificates
        // are collected, not their identity certificates.
        var radiusDirectoryCertificates = config.getDirectories().stream()
                .filter(ClientConfig.class::isInstance)
                .map(ClientConfig.class::cast)
                .filter(d -> d.getTransport() instanceof TlsTransport)
                .flatMap(d -> ((TlsTransport)d.getTransport()).getTrust().getCertificates().stream())
                .collect(Collectors.toSet());
        trusted.addAll(radiusDirectoryCertificates);
        if (config.getSettings().getHttpTrust().isPresent()) {
            trusted.addAll(new HashSet<>(config.getSettings().getHttpTrust().get().getCertificates()));
        }
        return trusted;
    }

    /**
     * Lists each certificate this connector presents: the admin panel, RADIUS server and LDAP
     * server chains, RADIUS directory client identities, and RADIUS endpoint TLS entries. Each
     * appears once with every usage marked. For example, a certificate used in both the admin
     * panel and the LDAP chains gives one view with serverHttps and serverLdaps set. get() throws
     * when RADIUS or LDAP is not configured.
     */
    private List<CertificateInfo> buildCertificateViews(UbiquitousConfig config, Instant now, TimeZone tz) {
        var certificates = new HashSet<Certificate>();
        var sslCertificates = config.getSettings().getAdminPanel().getCertificates();
        certificates.addAll(sslCertificates);
        var radiusCertificates = config.getSettings().getRadius().get().getTls().getServer().getCertificates();
        certificates.addAll(radiusCertificates);
        var ldapCertificates = config.getSettings().getLdap().get().getTls().getServer().getCertificates();
        certificates.addAll(ldapCertificates);
        // Maps each identity certificate to every directory presenting it, so one certificate
        // shared by two directories lists both.
        var radiusDirectoryUsage = new HashMap<Certificate, List<ClientConfig>>();
        for (var directory : config.getDirectories().stream().filter(ClientConfig.class::isInstance).map(ClientConfig.class::cast).toList()) {
            if (!(directory.getTransport() instanceof TlsTransport)) {
                continue;
            }
            for (Certificate certificate : ((TlsTransport) directory.getTransport()).getIdentity().getCertificates()) {
                if (!radiusDirectoryUsage.containsKey(certificate)) {
                    radiusDirectoryUsage.put(certificate, new ArrayList<>());
                }
                radiusDirectoryUsage.get(certificate).add(directory);
            }
        }
        certificates.addAll(radiusDirectoryUsage.keySet());
        // Keyed by X509Certificate, but lookups below still work with the values from the shared
        // set, because certificate equality depends on the encoded bytes and not on the declared
        // type.
        var radiusEndpointUsage = new HashMap<X509Certificate, List<com.zenmetor.ubiquitous.config.RadiusEndpoint>>();
        for (var endpoint : config.getRadiusEndpoints()) {
            if (!endpoint.getClient().getTransports().getTls().isPresent()) {
                continue;
            }
            for (var entry : endpoint.getClient().getTransports().getTls().get().getEntries()) {
                var certificate = entry.getCertificate();
                if (!radiusEndpointUsage.containsKey(certificate)) {
                    radiusEndpointUsage.put(certificate, new ArrayList<>());
                }
                radiusEndpointUsage.get(certificate).add(endpoint);
            }
        }
        certificates.addAll(radiusEndpointUsage.keySet());
        var views = new ArrayList<CertificateInfo>();
        // Every certificate is cast to X509Certificate, then ordered by subject DN and then by
        // start of validity, so equal subjects list the older certificate first.
        for (var certificate : certificates.stream().map(x -> (X509Certificate) x).sorted(Comparator.comparing((X509Certificate v) -> v.getSubjectX500Principal().getName()).thenComparing(v -> v.getNotBefore().toInstant())).toList()) {
            var view = CertificateInfo.fromX509Certificate(certificate, now, tz);
            view.usages = new AppCapabilities();
            if (sslCertificates.contains(certificate)) {
                view.usages.serverHttps = true;
            }
            if (radiusCertificates.contains(certificate)) {
                view.usages.serverRadiusTls = true;
            }
            if (ldapCertificates.contains(certificate)) {
                view.usages.serverLdaps = true;
            }
            // Certificates with no directory or endpoint usage get empty lists instead of null.
            view.usages.clientRadiusDirectories = radiusDirectoryUsage.getOrDefault(certificate, List.of()).stream().map(RadiusDirectory::fromConfiguration).toList();
            view.usages.clientRadiusEndpoints = radiusEndpointUsage.getOrDefault(certificate, List.of()).stream().map(RadiusEndpoint::fromConfiguration).toList();
            views.add(view);
        }
        return views;
    }

    /**
     * Builds trust views for the given certificates. With forSystem false, each certificate lists
     * the LDAP and RADIUS directories that name it and whether the HTTPS trust list contains it.
     * With forSystem true, the per-certificate maps stay empty, and every certificate gets the
     * directories that trust system roots, plus the API flags when all hosts are trusted.
     */
    private List<CertificateInfo> buildCertificateViewsFor(Set<Certificate> trustedCertificates, UbiquitousConfig config, Instant now, TimeZone tz, boolean forSystem) {
        var certificates = new HashSet<Certificate>(trustedCertificates);
        var ldapDirectoryUsage = new HashMap<Certificate, List<LdapDirectory>>();
        var ldapDirectories = new ArrayList<LdapDirectory>();
        for (var directory : config.getDirectories().stream().filter(LdapDirectory.class::isInstance).map(LdapDirectory.class::cast).toList()) {
            var selection = directory.getHostConfiguration().getEncryption();
            // Directories relying on system certificates are gathered in both modes, though the
            // list is only read when forSystem is true.
            if (selection.usesSystemCertificates()) {
                ldapDirectories.add(directory);
            }
            if (forSystem) {
                continue;
            }
            for (Certificate certificate : selection.getCertificates()) {
                if (!ldapDirectoryUsage.containsKey(certificate)) {
                    ldapDirectoryUsage.put(certificate, new ArrayList<>());
                }
                ldapDirectoryUsage.get(certificate).add(directory);
            }
        }
        var radiusDirectories = new ArrayList<ClientConfig>();
        var radiusDirectoryUsage = new HashMap<Certificate, List<ClientConfig>>();
        for (var directory : config.getDirectories().stream().filter(ClientConfig.class::isInstance).map(ClientConfig.class::cast).toList()) {
            var source = directory.getTransport();
            if (!(source instanceof TlsTransport)) {
                continue;
            }
            source = directory.getTransport();
            var tlsTransport = (TlsTransport)source;
            // RADIUS directories whose trust includes system roots are gathered the same way as
            // the LDAP directories above.
            if (tlsTransport.getTrust().includeSystemRoots()) {
                radiusDirectories.add(directory);
            }
            if (forSystem) {
                continue;
            }
            for (Certificate certificate : tlsTransport.getTrust().getCertificates()) {
                if (!radiusDirectoryUsage.containsKey(certificate)) {
                    radiusDirectoryUsage.put(certificate, new ArrayList<>());
                }
                radiusDirectoryUsage.get(certificate).add(directory);
            }
        }
        // Without an HTTPS trust configuration every host is trusted
        final boolean trustsAllHosts = config.getSettings().getHttpTrust().isPresent() ? config.getSettings().getHttpTrust().get().isUseSystemCertificates() : true;
        // Holds the certificates the HTTPS trust settings name explicitly. It is empty when no
        // trust settings are stored.
        var hostTrusted = new HashSet<Certificate>();
        if (config.getSettings().getHttpTrust().isPresent()) {
            hostTrusted.addAll(config.getSettings().getHttpTrust().get().getCertificates());
        }
        var views = new ArrayList<CertificateInfo>();
        for (var certificate : certificates.stream().map(x -> (X509Certificate) x).sorted(Comparator.comparing((X509Certificate v) -> v.getSubjectX500Principal().getName()).thenComparing(v -> v.getNotBefore().toInstant())).toList()) {
            var view = CertificateInfo.fromX509Certificate(certificate, now, tz);
            view.usages = new AppCapabilities();
            // System certificates share one set of directory lists, and when trustsAllHosts is
            // true they also get both API host flags. A view is added either way.
            if (forSystem) {
                view.usages.caLdapDirectories = ldapDirectories.stream().map(CaLdapDirectory::fromConfiguration).toList();
                view.usages.caRadiusDirectories = radiusDirectories.stream().map(RadiusDirectory::fromConfiguration).toList();
                if (trustsAllHosts) {
                    view.usages.caLogintcApiHost = true;
                    view.usages.caLogintcServices = true;
                    views.add(view);
                } else {
                    views.add(view);
                }
                continue;
            }
            view.usages.caLdapDirectories = ldapDirectoryUsage.getOrDefault(certificate, List.of()).stream().map(CaLdapDirectory::fromConfiguration).toList();
            view.usages.caRadiusDirectories = radiusDirectoryUsage.getOrDefault(certificate, List.of()).stream().map(RadiusDirectory::fromConfiguration).toList();
            // An explicitly trusted certificate is marked for both API host and services, whatever
            // trustsAllHosts is.
            if (hostTrusted.contains(certificate)) {
                view.usages.caLogintcApiHost = true;
                view.usages.caLogintcServices = true;
            }
            views.add(view);
        }
        return views;
    }
    /**
     * Holds two strings that buildTlsKeyMaterial passes to ErrorDetail.of when the upload yields
     * no certificate. The static initializer below assigns it once.
     */
    private static final String[] messageKeys;
    /**
     * A static two-element int array assigned by the initializer, then read and replaced only
     * through getGuard and setGuard.
     */
    private static int[] guard;
    static {
        SetupSettingsResource.setGuard(new int[2]);
        // One slot for each messageKeys entry, filled in loop order.
        String[] decoded = new String[2];
        int messageIndex = 0;
        final String string = "";
        final int stringLength = string.length();
        // Each chunk is prefixed by its length, except the first one
        char chunkLength = 23;
        int position = -1;
        while (true) {
            position++;
            final char[] charArray = string.substring(position, position + chunkLength).toCharArray();
            int j = 0;
            do {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 92;
                        break;
                    case 1:
                        key = 33;
                        break;
                    case 2:
                        key = 3;
                        break;
                    case 3:
                        key = 37;
                        break;
                    case 4:
                        key = 6;
                        break;
                    case 5:
                        key = 47;
                        break;
                    default:
                        key = 103;
                        break;
                }
                charArray[j] = (char) (charArray[j] ^ (74 ^ key));
                j++;
            } while (j < charArray.length);
            decoded[messageIndex++] = new String(charArray).intern();
            // After a chunk, position points at the character that holds the next chunk's length.
            // The position++ at the top of the loop then skips that character.
            if ((position += chunkLength) < stringLength) {
                chunkLength = string.charAt(position);
                continue;
            }
            break;
        }
        messageKeys = decoded;
    }

    /**
     * Replaces the shared static array. The static initializer calls this first.
     */
    public static void setGuard(final int[] guard) {
        SetupSettingsResource.guard = guard;
    }

    /**
     * Returns the shared static array itself, not a copy.
     */
    public static int[] getGuard() {
        return SetupSettingsResource.guard;
    }
}
