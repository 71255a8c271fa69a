/*
 * Builds an updated UbiquitousConfiguration from imported material. A Properties object supplies
 * account settings, PEM text supplies trusted certificates and a key, a known-hosts stream
 * supplies host entries, and an Ini file supplies the application, directory source, user provider
 * and sync settings. importConfig is the main path. It validates the application credentials
 * through a ClientFactory channel, then resolves the directory source and the user provider, and
 * adds each new directory unless findExisting finds an equivalent one. Last, it attaches a
 * ClientConfig2 to the result. Encrypted entries are decrypted with the key stored by setKey, so
 * setKey must run before any method reads an encrypted entry; all Ini keys and message texts come
 * from the static strings table.
 */
package com.zenmetor.ubiquitous.certificate;

import com.zenmetor.a.LoginTCApplicationClientException;
import com.zenmetor.ubiquitous.appliance.ByteConsumer;
import com.zenmetor.ubiquitous.appliance.ClientFactory;
import com.zenmetor.ubiquitous.appliance.ImportException;
import com.zenmetor.ubiquitous.appliance.SshClient;
import com.zenmetor.ubiquitous.appliance.SshException;
import com.zenmetor.ubiquitous.appliance.TrustedHosts;
import com.zenmetor.ubiquitous.keyloader.Checkpoint;
import com.zenmetor.ubiquitous.keyloader.PrivateKeyEncoder;
import com.zenmetor.ubiquitous.config.AccountConfig;
import com.zenmetor.ubiquitous.config.AccountSpec;
import com.zenmetor.ubiquitous.config.AllUsers;
import com.zenmetor.ubiquitous.config.ApplicationConfig;
import com.zenmetor.ubiquitous.config.AttributeFilter;
import com.zenmetor.ubiquitous.config.AttributeMapping;
import com.zenmetor.ubiquitous.config.AttributePair;
import com.zenmetor.ubiquitous.config.AuthConfig;
import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.config.ClientConfig2;
import com.zenmetor.ubiquitous.config.CustomTrustTlsSettings;
import com.zenmetor.ubiquitous.config.DefaultMapping;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.DirectoryProvider;
import com.zenmetor.ubiquitous.config.DirectorySource;
import com.zenmetor.ubiquitous.config.DirectorySpec;
import com.zenmetor.ubiquitous.config.DirectoryType;
import com.zenmetor.ubiquitous.config.DualMessage;
import com.zenmetor.ubiquitous.config.EmptyItem;
import com.zenmetor.ubiquitous.config.EmptyValue;
import com.zenmetor.ubiquitous.config.Credentials;
import com.zenmetor.ubiquitous.config.Credentials2;
import com.zenmetor.ubiquitous.config.Identity;
import com.zenmetor.ubiquitous.config.LoginMethod;
import com.zenmetor.ubiquitous.config.Message;
import com.zenmetor.ubiquitous.config.NoLoginMethod;
import com.zenmetor.ubiquitous.config.NoSource;
import com.zenmetor.ubiquitous.config.NoTlsSettings;
import com.zenmetor.ubiquitous.config.Options;
import com.zenmetor.ubiquitous.config.ProviderConfig;
import com.zenmetor.ubiquitous.config.Secret;
import com.zenmetor.ubiquitous.config.SearchParams;
import com.zenmetor.ubiquitous.config.ServerSettings;
import com.zenmetor.ubiquitous.config.StaticUsers;
import com.zenmetor.ubiquitous.config.SyncConfig;
import com.zenmetor.ubiquitous.config.TlsSettings;
import com.zenmetor.ubiquitous.config.TrustStoreTlsSettings;
import com.zenmetor.ubiquitous.config.TrustedCertificates;
import com.zenmetor.ubiquitous.config.UbiquitousConfiguration;
import com.zenmetor.ubiquitous.config.UdpConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.regex.Pattern;

import org.ini4j.Ini;
import org.ini4j.Profile;

/**
 * Stateless apart from the injected byte source, the file reader and the decryption key; every
 * import method returns a new configuration through the with-methods rather than changing its
 * argument.
 */
public class ConfigImporter {
    private final int version = 2;

    /**
     * Passed to each UuidGenerator, so every directory and client created here takes its
     * identifier from this source.
     */
    private ByteConsumer client = null;
    /**
     * Reads certificate files and static user lists by the paths named inside the Ini sections.
     */
    private SshClient resources = null;
    /**
     * Stays null until setKey is called; every encrypted entry is decrypted with this value.
     */
    private byte[] secretKey = null;

    public ConfigImporter(ByteConsumer client, SshClient resources) {
        this.client = client;
        this.resources = resources;
    }

    public void setKey(byte[] key) {
        // The array is cloned so that later changes to the caller's array do not alter the stored
        // key; a null argument throws NullPointerException.
        this.secretKey = key.clone();
    }

    /**
     * Returns initial unchanged unless both trigger properties are present; otherwise it replaces
     * only the account part of the settings.
     */
    public UbiquitousConfiguration applyProperties(Properties properties, UbiquitousConfiguration initial) {
        if (properties.containsKey(strings[107]) && properties.containsKey(strings[94])) {
            var host = properties.getProperty(strings[26]);
            // Integer.valueOf throws NumberFormatException when the port property is missing or
            // not a number, and that exception is not wrapped in ImportException.
            var port = Integer.valueOf(properties.getProperty(strings[123]));
            var id = properties.getProperty(strings[0], null);
            var hash = properties.getProperty(strings[12], null);
            // The secret is optional: with no hashed entry the AccountConfig receives a null
            // secret, and no decryption takes place.
            var secret = hash != null ? new Secret(AesStringDecryptor.decrypt(secretKey, hash)) : null;
            var result = new AccountConfig(host, port, id, secret);
            return initial.withSettings(initial.getSettings().withAccount(result));
        }
        return initial;
    }

    /**
     * Parses the certificate text into a list of certificates and the key text into an encoded
     * private key, then stores both as the trusted-certificates part of the settings. Parser
     * failures become ImportException, so callers handle a single exception type.
     */
    public UbiquitousConfiguration importCertificates(String certificates, String key, UbiquitousConfiguration initial)
            throws ImportException {
        try {
            var settings = initial.getSettings();
            // The parsed certificates are copied into a fresh ArrayList, so TrustedCertificates
            // receives its own mutable list.
            var trusted = new ArrayList<String>();
            trusted.addAll(new Checkpoint().readCertificates(certificates));
            var unencrypted = new PrivateKeyEncoder().encode(new Checkpoint().readKey(key));
            var secret = new Secret(unencrypted);
            return initial.withSettings(settings.withCertificates(new TrustedCertificates(trusted, secret)));
        } catch (CertificateException certificateException) {
            throw new ImportException(strings[135], certificateException);
        } catch (InvalidKeySpecException keySpecException) {
            throw new ImportException(strings[30], keySpecException);
        }
    }

    /**
     * Host checking is switched off only when the flag property is present and the mode property,
     * read with its default, equals the disabling value. In every other case the known-hosts
     * stream is scanned, and the returned flag is true only if at least one host was captured.
     */
    public TrustedHosts parseEntries(Properties properties, InputStream known_hosts) throws ImportException {
        if (properties.containsKey(strings[56])) {
            var check = properties.getProperty(strings[132],strings[88]).equals(strings[99]);
            if (check)
                return new TrustedHosts(false, Collections.emptyList());
        }
        var hosts = new ArrayList<String>();
        // Try-with-resources closes the reader and, through it, the caller's known_hosts stream,
        // even when reading fails. InputStreamReader uses the platform default charset.
        try (var reader = new BufferedReader(new InputStreamReader(known_hosts))) {
            var host_pattern = Pattern.compile(strings[20]);
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines without the required prefix are skipped before the pattern runs. A
                // prefixed line that the pattern does not match adds nothing, and the scan goes
                // on.
                var has_prefix = line.startsWith(strings[63]);
                if (!has_prefix)
                    continue;
                var matcher = host_pattern.matcher(line);
                // Only the first capture group is kept, so the pattern must define a group.
                if (matcher.find())
                    hosts.add(matcher.group(1));
                // The scan stops after two hosts. For example, with three matching lines only the
                // first two are returned and the third is never read.
                if (hosts.size() >= Integer.valueOf(2)) {
                    break;
                }
            }
        } catch (IOException ioException) {
            throw new ImportException(strings[116],ioException);
        }
        if (hosts.size() > Integer.valueOf(0))
            return new TrustedHosts(true, hosts);
        return new TrustedHosts(false, Collections.emptyList());
    }

    /**
     * Order matters here. The application is checked against the server before any directory is
     * read, so bad credentials fail before any directory work is done. The provider is read
     * against settings that already hold a newly added source directory, so an identical provider
     * directory is matched and reused rather than added twice.
     */
    public UbiquitousConfiguration
            importConfig(
                    Ini config,
                    UbiquitousConfiguration initial,
                    ClientFactory factory,
                    Identity identity,
                    AccountConfig account,
                    Options options)
            throws ImportException {
        // settings starts as initial and gains at most one source directory and one provider
        // directory.
        var settings = initial;
        var id = getLocalId();
        var application_name = readApplicationName(config);
        var application_config = readApplicationConfig(config, factory, identity, account, options);
        var directory_config = readSourceType(config, settings);
        // NoSource adds nothing; a DirectorySpec carries a ClientConfig and an AccountSpec carries
        // an AuthConfig, and each is added only when no equivalent directory exists.
        if (directory_config instanceof DirectorySpec) {
            var directory = (ClientConfig) ((DirectorySpec) directory_config).getDirectory();
            var existing_directory = findExisting(directory, settings);
            if (existing_directory.isEmpty())
                settings = settings.withDirectory(directory);
        }
        if (directory_config instanceof AccountSpec) {
            var directory = (AuthConfig) ((AccountSpec) directory_config).getAccount();
            var existing_directory = findExisting(directory, settings);
            if (existing_directory.isEmpty())
                settings = settings.withDirectory(directory);
        }
        var provider_config = readProviderConfig(config, settings);
        // AllUsers and StaticUsers add no directory; only a ProviderConfig can contribute one.
        if (provider_config instanceof ProviderConfig) {
            var directory = (AuthConfig) ((ProviderConfig) provider_config).getDirectory();
            var existing_directory = findExisting(directory, settings);
            if (existing_directory.isEmpty())
                settings = settings.withDirectory(directory);
        }
        var sync_config = readSyncSettings(config);
        // The specs stored here may point to directories reused from the existing configuration,
        // so their id and name can differ from the freshly generated ones.
        var client = new ClientConfig2(id, application_name, application_config, directory_config, provider_config,
                sync_config);
        return settings.withClientConfig(client);
    }

    private String getLocalId() {
        // A new generator runs on each call, so each import produces a new client id.
        var local_generator = new UuidGenerator(client);
        return local_generator.generate();
    }

    private String readApplicationName(Ini config) throws ImportException {
        var name = config.get(strings[115], strings[64]);
        // A missing, empty or whitespace-only name is rejected before any other section is read.
        if (name == null || name.isEmpty() || name.isBlank())
            throw new ImportException(strings[110]);
        return name;
    }

    /**
     * Reads the application id, secret, expiry and nested type, then opens a channel with these
     * values and checks that the application it returns has the same id.
     */
    private ApplicationConfig
            readApplicationConfig(Ini config, ClientFactory factory, Identity identity, AccountConfig account,
                    Options options)
            throws ImportException {
        var section = config.get(strings[105]);
        var id = section.get(strings[54]);
        var hash = section.get(strings[119]);
        // The expiry defaults to 60 when its key is absent. Otherwise the value is parsed with
        // Integer.parseInt, which throws NumberFormatException if it is not a number.
        var expiry = section.get(strings[36]) == null ? 60 : Integer.parseInt(section.get(strings[78]));
        var nested_type = section.get(strings[38]).equals(strings[108]) ? strings[96] : null;
        // The encrypted entry wins: when present it is decrypted with secretKey and the plain
        // entry is ignored, and only when neither exists is ImportException thrown.
        hash = hash != null ? AesStringDecryptor.decrypt(secretKey, hash) : section.get(strings[120]);
        if (hash == null)
            throw new ImportException(strings[76]);
        try {
            var application = factory.createChannel(identity.getKey(), id, hash, account, options).getApplication();
            // An ImportException thrown here is not caught by the clauses below, so an id mismatch
            // reaches the caller unchanged.
            if (!application.getId().equals(id))
                throw new ImportException(strings[25]);
        } catch (LoginTCApplicationClientException clientException) {
            throw new ImportException(strings[33], clientException);
        } catch (InterruptedException interruptedException) {
            throw new ImportException(strings[17], interruptedException);
        }
        // The Secret holds the decrypted value, not the stored hash.
        return new ApplicationConfig(id, new Secret(hash), expiry, nested_type);
    }

    /**
     * Yields one of three results: a DirectorySpec when the first section exists, an AccountSpec
     * when only the second exists, or NoSource when neither does. If both sections exist, the
     * first wins.
     */
    private DirectorySource readSourceType(Ini config, UbiquitousConfiguration initial) throws ImportException {
        DirectorySource directory_source = new NoSource();
        if (config.containsKey(strings[137])) {
            var source_config = readSourceConfig(config.get(strings[75]), initial);
            directory_source = new DirectorySpec(source_config);
        } else if (config.containsKey(strings[122])) {
            var source_section = config.get(strings[127]);
            var source_account = readAccountConfig(source_section, initial, null);
            // An equivalent existing directory replaces the freshly built one, so the spec points
            // to the directory that the configuration already holds.
            var source_required = findExisting(source_account, initial);
            if (source_required.isPresent())
                source_account = (AuthConfig) source_required.get();
            AttributeFilter filter = null;
            // The filter is built only when both filter keys are present; otherwise the
            // AccountSpec carries a null filter.
            if (source_section.containsKey(strings[57]) && source_section.containsKey(strings[124]))
                filter = new AttributeFilter(
                        source_section.get(strings[29]),
                        Stream.of(source_section.get(strings[61]).split("")).map(String::trim)
                                .collect(Collectors.toList()));
            return new AccountSpec(source_account, filter);
        }
        return directory_source;
    }

    /**
     * Builds a ClientConfig with UDP transport and both flags false. It returns an existing
     * equivalent directory instead when one exists, and in that case the generated id and name are
     * discarded.
     */
    private ClientConfig readSourceConfig(Profile.Section section, UbiquitousConfiguration initial)
            throws ImportException {
        var id = new UuidGenerator(client).generate();
        var name = uniqueName(initial, strings[121]);
        var host = section.get(strings[47]);
        // Integer.valueOf throws NumberFormatException for a missing or non-numeric port.
        var port = Integer.valueOf(section.get(strings[66]));
        var secret = section.get(strings[11]);
        // Same rule as the application secret: the encrypted entry is decrypted, the plain entry
        // is the fallback, and ImportException is thrown when both are absent.
        secret = secret != null ? AesStringDecryptor.decrypt(secretKey, secret) : section.get(strings[74]);
        if (secret == null)
            throw new ImportException(strings[15]);
        var directory = new ClientConfig(id, name, host, port, new UdpConfig(), new Secret(secret), false, false);
        var existing_directory = findExisting(directory, initial);
        if (existing_directory.isEmpty()) return directory;
        else return (ClientConfig) existing_directory.get();
    }

    /**
     * Builds an AuthConfig with a new id. When type is null it is taken from the section; a
     * non-null type from the caller overrides anything the section says.
     */
    private AuthConfig readAccountConfig(Profile.Section section, UbiquitousConfiguration initial,
            DirectoryType type) throws ImportException {
        var id = new UuidGenerator(client).generate();
        // Detection yields MSAD only when the type key is present and its value equals the MSAD
        // marker; a missing key or any other value yields GENERIC.
        var detect_type = type != null
                ? type
                : section.containsKey(strings[87])
                        ? section.get(strings[43]).equals(strings[112]) ? DirectoryType.MSAD : DirectoryType.GENERIC
                        : DirectoryType.GENERIC;
        var directory_name =
                switch (detect_type) {
                    case MSAD -> uniqueName(initial, strings[72]);
                    case GENERIC
                    -> uniqueName(initial, strings[81]);
                    // The default branch uses the same base name as GENERIC, so any other enum
                    // value is named like a generic directory.
                    default -> uniqueName(initial, strings[81]);
                };
        var directory_host = section.get(strings[35]);
        // An explicit port entry wins. Without one, the default port string is chosen by comparing
        // another entry, then parsed with Integer.valueOf.
        var directory_port = Integer.valueOf(section.get(strings[53],
                section.get(strings[51]).equals(strings[109]) ? strings[5] : strings[6]));
        TlsSettings directory_tls = new NoTlsSettings();
        // Any TLS mode other than the no-TLS value reads the certificate file before the mode is
        // checked. An unrecognised mode therefore still needs a readable file, and only then fails
        // with ImportException.
        if (!section.get(strings[39]).equals(strings[7])) {
            var cert = new ArrayList<String>();
            try {
                var resource_file = resources.readFile(section.get(strings[98]));
                if (resource_file == null)
                    throw new ImportException(strings[80]);
                var pem_reader = new BufferedReader(new InputStreamReader(resource_file));
                // Collectors.joining with no delimiter removes every line break, so the
                // certificate parser receives the whole PEM file as one line.
                var pem = pem_reader.lines().collect(Collectors.joining());

                pem_reader.close();

                cert.addAll(new Checkpoint().readCertificates(pem));
            } catch (SshException sshException) {
                throw new ImportException(strings[48], sshException);
            } catch (IOException ioException) {
                throw new ImportException(strings[8], ioException);
            } catch (CertificateException certificateException) {
                throw new ImportException(strings[83], certificateException);
            }
            // The two accepted modes differ only in the settings class; both receive the same
            // certificate list and false.
            if (section.get(strings[39]).equals(strings[62]))
                directory_tls = new TrustStoreTlsSettings(false, cert);
            else if (section.get(strings[39]).equals(strings[68]))
                directory_tls = new CustomTrustTlsSettings(false, cert);
            else
                throw new ImportException(strings[10]);
        }
        ServerSettings directory_server =
                new ServerSettings(directory_host, directory_port.intValue(), directory_tls);

        Credentials serviceUser;
        // An explicit anonymous marker selects EmptyValue without reading any user or secret
        // entries.
        if (section.containsKey(strings[103]) && section.get(strings[95]).equals(strings[18])) {
            serviceUser = new EmptyValue();
        } else {
            var username = section.get(strings[91]);
            var secret = section.get(strings[19]);
            secret = secret != null ? AesStringDecryptor.decrypt(secretKey, secret) : section.get(strings[89]);
            // Without both a user and a secret the directory is queried without credentials
            if (username == null && secret == null)
                serviceUser = new EmptyValue();
            else if (secret == null)
                throw new ImportException(strings[70]);
            else
                serviceUser = new Credentials2(username, new Secret(secret));
        }
        var serviceDN = section.get(strings[104]);
        // The search base falls back to a default string when its key is absent.
        var searchDN = section.get(strings[100], strings[67]);
        var filter =
                section.containsKey(strings[113]) ? section.get(strings[90]) : "";
        SearchParams directory_search =
                new SearchParams(serviceUser, serviceDN, searchDN, filter);
        return new AuthConfig(
                id,
                directory_name,
                detect_type,
                directory_server,
                directory_search);
    }

    /**
     * Returns automatic_name when no directory in configuration uses it. Otherwise it formats the
     * name with counters 1, 2, 3 and so on until a result is free; for example, if the base and
     * the result for counter 1 are both taken, the result for counter 2 is returned.
     */
    private String uniqueName(UbiquitousConfiguration configuration, String automatic_name) {
        var used_names =
                configuration.getDirectories().stream().map(Directory::getName).collect(Collectors.toSet());
        var name_template = automatic_name;
        var name_count = 1;
        while (used_names.contains(name_template))
            name_template = String.format(strings[131],automatic_name,name_count++);
        return name_template;
    }

    /**
     * Looks for a directory that is equivalent in content, ignoring id and name. A ClientConfig
     * matches on host, port and secret value; an AuthConfig matches on type, server settings and
     * search parameters, using their equals methods. Other directory types always yield empty.
     */
    private Optional<Directory> findExisting(Directory directory, UbiquitousConfiguration settings) {
        var duplicate = Optional.<Directory>empty();
        if (directory instanceof ClientConfig) {
            var host = ((ClientConfig) directory).getHost();
            var port = ((ClientConfig) directory).getPort();
            var secret = ((ClientConfig) directory).getSecret().getValue();
            var result =
                    settings.getDirectories().stream()
                            .filter(ClientConfig.class::isInstance)
                            .map(ClientConfig.class::cast)
                            .filter(d -> d.getHost().equals(host))
                            .filter(d -> Integer.valueOf(d.getPort()).equals(port))
                            .filter(d -> d.getSecret().getValue().equals(secret))
                            .findFirst();
            return result.isPresent() ? Optional.<Directory>of(result.get()) : duplicate;
        }
        if (directory instanceof AuthConfig) {
            var type = ((AuthConfig) directory).getType();
            var server = ((AuthConfig) directory).getServerSettings();
            var search = ((AuthConfig) directory).getSearchParams();
            var result =
                    settings.getDirectories().stream()
                            .filter(AuthConfig.class::isInstance)
                            .map(AuthConfig.class::cast)
                            .filter(d -> d.getType().equals(type))
                            .filter(d -> d.getServerSettings().equals(server))
                            .filter(d -> d.getSearchParams().equals(search))
                            .findFirst();
            return result.isPresent() ? Optional.<Directory>of(result.get()) : duplicate;
        }
        return duplicate;
    }

    /**
     * Builds the sync settings from a single section: the application id list, a default attribute
     * mapping, the decrypted secret, the login method, the push flag, the user attribute and up to
     * five attribute pairs.
     */
    private SyncConfig readSyncSettings(Ini config) throws ImportException {
        var section = config.get(strings[21]);
        // The list always holds exactly one element, the value of the id key, which may be null.
        var application_id = Arrays.asList(section.get(strings[117]));
        var mapping = new AttributeMapping(new DefaultMapping(), null);
        var secret = section.get(strings[77]);
        secret = secret != null ? AesStringDecryptor.decrypt(secretKey, secret) : section.get(strings[60]);
        if (secret == null)
            throw new ImportException(strings[118]);
        var encoded_secret = new Secret(secret);
        LoginMethod login = new EmptyItem();
        // The login method stays EmptyItem unless the key exists and its value equals one of the
        // three known values; any other value also leaves EmptyItem.
        if (section.containsKey(strings[73]))
            if (section.get(strings[27]).equals(strings[126]))
                login = new NoLoginMethod();
            else if (section.get(strings[27]).equals(strings[136]))
                login = new Message(
                        new String(Base64.getUrlDecoder().decode(section.get(strings[134]))));
            else if (section.get(strings[27]).equals(strings[2]))
                login = new DualMessage(
                        new String(Base64.getUrlDecoder().decode(section.get(strings[32]))),
                        new String(Base64.getUrlDecoder().decode(section.get(strings[22]))));
        boolean requirePush = section.get(strings[16]).equals(strings[3]);
        String userAttr =
                (section.get(strings[52]).equals(strings[3])
                        ? section.get(strings[102])
                        : (section.get(strings[52]).equals(strings[82]) ? "" : ""));
        // Pairs are collected only when the enabling key exists and matches. Each pair is added
        // only if both of its own keys are present, so the list holds between zero and five
        // entries, in fixed order.
        List<AttributePair> pairs = new ArrayList<>();
        if (section.containsKey(strings[14])
                && section.get(strings[34]).equals(strings[28])) {
            if (section.containsKey(strings[37]))
                if (section.containsKey(strings[9]))
                    pairs.add(
                            new AttributePair(
                                    section.get(strings[4]),
                                    section.get(strings[85])));
            if (section.containsKey(strings[97]))
                if (section.containsKey(strings[111]))
                    pairs.add(
                            new AttributePair(
                                    section.get(strings[106]),
                                    section.get(strings[42])));
            if (section.containsKey(strings[41]))
                if (section.containsKey(strings[1]))
                    pairs.add(
                            new AttributePair(
                                    section.get(strings[93]),
                                    section.get(strings[49])));
            if (section.containsKey(strings[59]))
                if (section.containsKey(strings[125]))
                    pairs.add(
                            new AttributePair(
                                    section.get(strings[130]),
                                    section.get(strings[31])));
            if (section.containsKey(strings[86]))
                if (section.containsKey(strings[69]))
                    pairs.add(
                            new AttributePair(
                                    section.get(strings[46]),
                                    section.get(strings[133])));
        }
        // The three false flags and the null argument are fixed here; the Ini file cannot set
        // them.
        return new SyncConfig(
                application_id,
                mapping,
                encoded_secret,
                login,
                requirePush,
                userAttr,
                false,
                false,
                false,
                null,
                pairs);
    }

    /**
     * Decides which users the client serves. With no provider section, or with neither a static
     * list nor a directory section, the result is AllUsers. A static list key takes precedence
     * over any directory provider.
     */
    private DirectoryProvider readProviderConfig(Ini config, UbiquitousConfiguration initial)
            throws ImportException {
        if (!config.containsKey(strings[23])) return new AllUsers();
        var provider_section = config.get(strings[45]);
        if (provider_section.containsKey(strings[114]))
            try {
                // The file is read through the SSH client. A null result becomes ImportException,
                // which passes through the SshException handler unchanged.
                var static_file = resources.readFile(provider_section.get(strings[24]));
                if (static_file == null)
                    throw new ImportException(strings[129]);
                var user_list = new ArrayList<String>();
                try (var list_reader = new BufferedReader(new InputStreamReader(static_file))) {
                    String line;
                    while ((line = list_reader.readLine()) != null)
                        user_list.add(line);
                } catch (IOException ioException) {
                    throw new ImportException(strings[40], ioException);
                }
                return new StaticUsers(user_list);
            } catch (SshException sshException) {
                throw new ImportException(strings[55], sshException);
            }
        if (!config.containsKey(strings[44])) return new AllUsers();
        var directory_provider = config.get(strings[13]);
        // The type is taken from the provider section, not from the directory section. A value
        // that matches neither the generic nor the MSAD marker raises ImportException, so
        // readAccountConfig always receives a non-null type.
        var config_type =
                provider_section.get(strings[128]).equals(strings[92])
                        ? DirectoryType.GENERIC
                        : provider_section.get(strings[65]).equals(strings[58])
                        ? DirectoryType.MSAD
                        : null;
        if (config_type == null) throw new ImportException(strings[50]);
        var account_required = readAccountConfig(directory_provider, initial, config_type);
        var existing_directory = findExisting(account_required, initial);
        // An equivalent directory already in the configuration replaces the new one, so
        // importConfig then finds it and adds nothing.
        if (existing_directory.isPresent())
            account_required = (AuthConfig) existing_directory.get();
        // Allow and deny filters default to empty lists when their keys are absent.
        List<String> allow_filter = new ArrayList<>();
        if (directory_provider.containsKey(strings[84]))
            allow_filter =
                    Stream.of(directory_provider.get(strings[71]).split(""))
                            .map(String::trim)
                            .collect(Collectors.toList());
        List<String> deny_filter = new ArrayList<>();
        if (directory_provider.containsKey(strings[101]))
            deny_filter =
                    Stream.of(directory_provider.get(strings[79]).split(""))
                            .map(String::trim)
                            .collect(Collectors.toList());
        return new ProviderConfig(account_required, allow_filter, deny_filter);
    }

    /**
     * Holds 138 entries, indexed by every key lookup and error message in this class. It is filled
     * once in the static initializer before any instance exists.
     */
    private static final String[] strings;

    static {
        // Decodes the string table: length-prefixed chunks in two blocks, each XOR-masked with its own seed
        String[] decoded = new String[138];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The char literal is used as an int, so the first chunk length is that character's code;
        // each later chunk length is read from the packed text itself.
        int chunkLength = '\n';
        // Starting at -1 works because position is incremented before each read, so each chunk
        // starts just after its length character.
        int position = -1;
        int seed = 72;
        boolean lastBlock = false;
        while (true) {
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            char[] chars = chunk.toCharArray();
            int index = 0;
            do {
                int mask;
                // The per-character mask repeats every seven characters and is combined by XOR
                // with the block seed, so the same character decodes differently at different
                // offsets and in different blocks.
                switch (index % 7) {
                    case 0:
                        mask = 47;
                        break;
                    case 1:
                        mask = 79;
                        break;
                    case 2:
                        mask = 96;
                        break;
                    case 3:
                        mask = 7;
                        break;
                    case 4:
                        mask = 1;
                        break;
                    case 5:
                        mask = 41;
                        break;
                    default:
                        mask = 68;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                index++;
            } while (index < chars.length);
            // Interning makes equal decoded entries share one String instance.
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // A character remaining after the chunk gives the next chunk's length; reaching the
            // end of the block falls through to the block switch.
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastBlock)
                break;
            // Switches to the second block with its own starting length and seed; lastBlock makes
            // the loop end after that block is used up.
            packed = "";
            packedLength = packed.length();
            chunkLength = '\t';
            position = -1;
            seed = 13;
            lastBlock = true;
        }
        strings = decoded;
    }

}
