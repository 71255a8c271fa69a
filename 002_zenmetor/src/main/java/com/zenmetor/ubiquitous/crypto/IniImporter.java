package com.zenmetor.ubiquitous.crypto;

import com.zenmetor.client.LoginTCApplicationClientException;
import com.zenmetor.ubiquitous.config.AdminPanel;
import com.zenmetor.ubiquitous.config.AllUsers;
import com.zenmetor.ubiquitous.config.AnonymousPrincipal;
import com.zenmetor.ubiquitous.config.AttributeSource;
import com.zenmetor.ubiquitous.config.BinaryValue;
import com.zenmetor.ubiquitous.config.BindMethod;
import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.config.DefaultRadiusOptions;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.RadiusDirectoryConfiguration;
import com.zenmetor.ubiquitous.config.DirectoryType;
import com.zenmetor.ubiquitous.config.EmptyLdapConfiguration;
import com.zenmetor.ubiquitous.config.EncryptionSettings;
import com.zenmetor.ubiquitous.config.GroupAttribute;
import com.zenmetor.ubiquitous.config.GroupMembership;
import com.zenmetor.ubiquitous.config.HostConfiguration;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.KeyValue;
import com.zenmetor.ubiquitous.config.LdapDirectory;
import com.zenmetor.ubiquitous.config.LdapDirectoryConfiguration;
import com.zenmetor.ubiquitous.config.LdapsSettings;
import com.zenmetor.ubiquitous.config.LoginTcConfig;
import com.zenmetor.ubiquitous.config.Message;
import com.zenmetor.ubiquitous.config.NoCertificates;
import com.zenmetor.ubiquitous.config.NoMessage;
import com.zenmetor.ubiquitous.config.NoneAuth;
import com.zenmetor.ubiquitous.config.RadiusClient2;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.RadiusOptions;
import com.zenmetor.ubiquitous.config.SearchConfiguration;
import com.zenmetor.ubiquitous.config.ServiceConfig;
import com.zenmetor.ubiquitous.config.Settings;
import com.zenmetor.ubiquitous.config.SimpleCredentials;
import com.zenmetor.ubiquitous.config.SingleMessage;
import com.zenmetor.ubiquitous.config.StartTlsSettings;
import com.zenmetor.ubiquitous.config.StaticUsers;
import com.zenmetor.ubiquitous.config.TwoPartMessage;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.UdpTransport;
import com.zenmetor.ubiquitous.config.UserSource;
import com.zenmetor.ubiquitous.ldap.AccessList;
import com.zenmetor.ubiquitous.ldap.ByteSink;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;
import com.zenmetor.ubiquitous.ldap.ImportException;
import com.zenmetor.ubiquitous.ldap.SshException;
import com.zenmetor.ubiquitous.ldap.SshSession;
import com.zenmetor.ubiquitous.keys.CertificateDecoder;
import com.zenmetor.ubiquitous.keys.CertificateEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.ini4j.Ini;
import org.ini4j.Profile;

public class IniImporter {
  private final int formatVersion = 2;
  private ByteSink random = null;
  private SshSession session = null;
  private byte[] key = null;

  public IniImporter(ByteSink random, SshSession session) {
    this.random = random;
    this.session = session;
  }

  public void setKey(byte[] key) {
    this.key = key.clone();
  }

  public UbiquitousConfig applyServer(Properties properties, UbiquitousConfig config) {
    if (!properties.containsKey(strings[103]) || !properties.containsKey(strings[11])) {
      return config;
    }

    final String host = properties.getProperty(strings[122]);
    final Integer port = Integer.valueOf(properties.getProperty(strings[51]));
    final String username = properties.getProperty(strings[111], null);
    final String password = properties.getProperty(strings[80], null);
    final BinaryValue credential = password != null ? new BinaryValue(AesDecryptor.decrypt(key, password)) : null;
    final HttpProxy proxy = new HttpProxy(host, port, username, credential);
    final Settings settings = config.getSettings().withHttpProxy(proxy);

    return config.withSettings(settings);
  }

  public UbiquitousConfig addCertificates(String bundle, String key, UbiquitousConfig config) throws ImportException {
    try {
      final Settings settings = config.getSettings();
      final List<X509Certificate> chain = new ArrayList<>();
      CertificateDecoder certificateDecoder = new CertificateDecoder();
      chain.addAll(certificateDecoder.decodeCertificates(bundle));
      final BinaryValue contents = new BinaryValue(new CertificateEncoder().encode(new CertificateDecoder().decodeKey(key)));
      final AdminPanel panel = new AdminPanel(chain, contents);

      return config.withSettings(settings.withAdminPanel(panel));
    } catch (CertificateException e) {
      throw new ImportException(strings[130], e);
    } catch (InvalidKeySpecException e) {
      throw new ImportException(strings[32], e);
    }
  }

  public AccessList readHostList(Properties properties, InputStream inputStream) throws ImportException {
    if (
      properties.containsKey(strings[81]) &&
      properties.getProperty(strings[17], strings[128]).equals(strings[29])
    ) {
      return new AccessList(false, Collections.emptyList());
    }

    final List<String> hosts = new ArrayList<>();

    try (
      final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    ) {
      final Pattern pattern = Pattern.compile(strings[121]);
  
      String line;
      while ((line = reader.readLine()) != null) {
  
        if (line.startsWith(strings[0])) {
          final Matcher matcher = pattern.matcher(line);
  
          if (matcher.find()) {
            hosts.add(matcher.group(1));
            if (hosts.size() >= 2) break;
          }
        }
      }
    } catch (IOException e) {
      throw new ImportException(strings[91], e);
    }

    if (hosts.size() > 0) {
      return new AccessList(true, hosts);
    } else {
      return new AccessList(false, Collections.emptyList());
    }
  }

  public UbiquitousConfig importApplication(
      Ini ini,
      UbiquitousConfig config,
      ExchangeFactory exchanges,
      LoginTcConfig loginTc,
      HttpProxy httpProxy,
      HttpTrust httpTrust) throws ImportException {
    final String applicationId = generateId();
    final String applicationName = readAppName(ini);
    final ServiceConfig applicationConfig = readApplicationSection(ini, exchanges, loginTc, httpProxy, httpTrust);
    final AttributeSource attributes = readSource(ini, config);

    if (attributes instanceof RadiusDirectoryConfiguration) {
      final ClientConfig clientConfig = (ClientConfig) ((RadiusDirectoryConfiguration) attributes).directory();

      if (!findExisting(clientConfig, config).isPresent()) {
        config = config.withDirectory(clientConfig);
      }
    } else if (attributes instanceof LdapDirectoryConfiguration) {
      final LdapDirectory ldapDirectory = (LdapDirectory) ((LdapDirectoryConfiguration) attributes).getDirectory();

      if (!findExisting(ldapDirectory, config).isPresent()) {
        config = config.withDirectory(ldapDirectory);
      }
    }

    final UserSource users = readUserSource(ini, config);

    if (users instanceof GroupMembership) {
      final LdapDirectory ldapDirectory = (LdapDirectory) ((GroupMembership) users).getDirectory();

      if (!findExisting(ldapDirectory, config).isPresent()) {
        config = config.withDirectory(ldapDirectory);
      }
    }
    
    final RadiusClient2 radiusClient = readOptions(ini);
    final RadiusEndpoint endpoint = new RadiusEndpoint(
      applicationId,
      applicationName,
      applicationConfig,
      attributes,
      users,
      radiusClient
    );

    return config.withEndpoint(endpoint);
  }
  
  private String generateId() {
    return new UuidGenerator(random).generate();
  }

  private final static String[] strings;

  // Decodes the string table from two packed, XOR-encoded literals.
  static {
    final String[] decoded = new String[138];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0006';
    int position = -1;
    int seed = 35;
    boolean secondPart = false;

    while (true) {
      position++;
      final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int index = 0;

      do {
        final int mask;
        switch (index % 7) {
          case 0:
            mask = 73;
            break;
          case 1:
            mask = 126;
            break;
          case 2:
            mask = 90;
            break;
          case 3:
            mask = 49;
            break;
          case 4:
            mask = 47;
            break;
          case 5:
            mask = 70;
            break;
          default:
            mask = 112;
            break;
        }
        chars[index] = (char) (chars[index] ^ (seed ^ mask));
        index++;
      } while (index < chars.length);

      decoded[count++] = new String(chars).intern();

      if ((position += chunkLength) < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }

      if (secondPart) {
        break;
      }

      packed = "";
      packedLength = "".length();
      chunkLength = '\u000b';
      position = -1;
      seed = 11;
      secondPart = true;
    }

    strings = decoded;
  }

  private String readAppName(Ini ini) throws ImportException {
    final String name = ini.get(strings[54], strings[8]);
    
    if (name == null || name.isEmpty() || name.isBlank()) {
      throw new ImportException(strings[30]);
    }

    return name;
  }

  private ServiceConfig readApplicationSection(
      Ini ini,
      ExchangeFactory exchanges,
      LoginTcConfig loginTc,
      HttpProxy httpProxy,
      HttpTrust httpTrust) throws ImportException {
    final Profile.Section section = ini.get(strings[58]);
    final String applicationId = section.get(strings[97]);
    final String encryptedApiKey = section.get(strings[120]);
    final Integer requestTimeout = section.get(strings[116]) == null ? 60 : Integer.parseInt(section.get(strings[107]));
    final String dynamicSessionId = section.get(strings[117]).equals(strings[63]) ? strings[45] : null;
    final String apiKey = encryptedApiKey != null ? AesDecryptor.decrypt(key, encryptedApiKey) : section.get(strings[48]);

    if (apiKey == null) {
      throw new ImportException(strings[10]);
    }

    try {
      if (!exchanges.createExchange(loginTc.getApiHost(), applicationId, apiKey, httpProxy, httpTrust).getApplication().getId().equals(applicationId)) {
        throw new ImportException(strings[112]);
      }
    } catch (LoginTCApplicationClientException e) {
      throw new ImportException(strings[77], e);
    } catch (InterruptedException e) {
      throw new ImportException(strings[98], e);
    }

    return new ServiceConfig(applicationId, new BinaryValue(apiKey), requestTimeout, dynamicSessionId);
  }

  private String uniqueName(UbiquitousConfig config, String path) {
    String name = path;
    final Set<String> names = config
      .getDirectories()
      .stream()
      .map(Directory::getName)
      .collect(Collectors.toSet());
    
    for (int i = 1; names.contains(name); i++) {
      name = String.format(strings[69], path, i);
    }

    return name;
  }

  private ClientConfig readGroupSection(Profile.Section section, UbiquitousConfig config) throws ImportException {
    final String id = new UuidGenerator(random).generate();
    final String name = uniqueName(config, strings[72]);
    final String host = section.get(strings[104]);
    final int port = Integer.valueOf(section.get(strings[52]));
    final String encryptedSecret = section.get(strings[93]);
    final String secret = encryptedSecret != null ? AesDecryptor.decrypt(key, encryptedSecret) : section.get(strings[106]);

    if (secret == null) {
      throw new ImportException(strings[113]);
    }

    final ClientConfig clientConfig = new ClientConfig(id, name, host, port, new UdpTransport(), new BinaryValue(secret), false, false);
    final Optional<Directory> existingGroup = findExisting(clientConfig, config);

    if (existingGroup.isPresent()) {
      return (ClientConfig) existingGroup.get();
    }

    return clientConfig;
  }

  private LdapDirectory readDirectorySection(Profile.Section section, UbiquitousConfig config, DirectoryType forcedType) throws ImportException {
    final String id = new UuidGenerator(random).generate();
    final DirectoryType type;
    
    if (forcedType != null) {
      type = forcedType;
    } else if (section.containsKey(strings[59])) {
      type = section.get(strings[43]).equals(strings[55]) ? DirectoryType.MSAD : DirectoryType.GENERIC;
    } else {
      type = DirectoryType.GENERIC;
    }

    final String name = switch (type) {
      case MSAD -> uniqueName(config, strings[22]);
      default -> uniqueName(config, strings[44]);
    };
    final String host = section.get(strings[5]);
    final boolean forcedSsl = section.get(strings[19]).equals(strings[27]);
    final int port = Integer.valueOf(section.get(strings[20], forcedSsl ? strings[110] : strings[92]));
    EncryptionSettings encryption = new NoCertificates();

    if (!section.get(strings[14]).equals(strings[89])) {
      final List<X509Certificate> certificates = new ArrayList<>();

      try {
        final InputStream stream = session.download(section.get(strings[132]));

        if (stream == null) {
          throw new ImportException(strings[31]);
        }

        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        final String contents = reader.lines().collect(Collectors.joining());
        reader.close();
        certificates.addAll(new CertificateDecoder().decodeCertificates(contents));
      } catch (SshException e) {
        throw new ImportException(strings[46], e);
      } catch (IOException e) {
        throw new ImportException(strings[26], e);
      } catch (CertificateException e) {
        throw new ImportException(strings[90], e);
      }

      if (section.get(strings[14]).equals(strings[37])) {
        encryption = new LdapsSettings(false, certificates);
      } else if (section.get(strings[14]).equals(strings[16])) {
        encryption = new StartTlsSettings(false, certificates);
      } else {
        throw new ImportException(strings[23]);
      }
    }

    final HostConfiguration hostConfig = new HostConfiguration(host, port, encryption);
    final BindMethod bindMethod;
    
    if (section.containsKey(strings[123]) && section.get(strings[34]).equals(strings[78])) {
      bindMethod = new AnonymousPrincipal();
    } else {
      final String principal = section.get(strings[95]);
      final String encryptedBindPassword = section.get(strings[118]);
      final String bindPassword = encryptedBindPassword != null ?
        AesDecryptor.decrypt(key, encryptedBindPassword) :
        section.get(strings[108]);

      if (principal == null && bindPassword == null) {
        bindMethod = new AnonymousPrincipal();
      } else if (bindPassword == null) {
        throw new ImportException(strings[133]);
      } else {
        bindMethod = new SimpleCredentials(principal, new BinaryValue(bindPassword));
      }
    }

    final SearchConfiguration searchConfig = new SearchConfiguration(
      bindMethod,
      section.get(strings[7]),
      section.get(strings[88], strings[76]),
      !section.containsKey(strings[83]) ? "" : section.get(strings[64])
    );

    return new LdapDirectory(id, name, type, hostConfig, searchConfig);
  }

  private AttributeSource readSource(Ini ini, UbiquitousConfig config) throws ImportException {
    AttributeSource source = new NoneAuth();
    if (ini.containsKey(strings[35])) {
      final Profile.Section section = ini.get(strings[70]);
      final ClientConfig clientConfig = readGroupSection(section, config);
      source = new RadiusDirectoryConfiguration(clientConfig);
    } else if (ini.containsKey(strings[135])) {
      final Profile.Section section = ini.get(strings[87]);
      final LdapDirectory directory0 = readDirectorySection(section, config, null);
      final Optional<Directory> existingDirectory = findExisting(directory0, config);
      final LdapDirectory directory = existingDirectory.isPresent() ? (LdapDirectory) existingDirectory.get() : directory0;
      GroupAttribute attribute = null;
      if (section.containsKey(strings[71]) && section.containsKey(strings[3])) {
        final String attributeName = section.get(strings[137]);
        final List<String> matchValues = Stream.of(section.get(strings[12]).split("")).map(String::trim).collect(Collectors.toList());
        attribute = new GroupAttribute(attributeName, matchValues);
      }
      source = new LdapDirectoryConfiguration(directory, attribute);
    }
    return source;
  }

  private Optional<Directory> findExisting(Directory directory, UbiquitousConfig config) {
    Optional<Directory> group = Optional.empty();
    if (directory instanceof ClientConfig) {
      final String host = ((ClientConfig) directory).getHost();
      final Integer port = ((ClientConfig) directory).getPort();
      final String password = ((ClientConfig) directory).getSecret().asString();
      final Optional<ClientConfig> match = config.getDirectories().stream()
        .filter(ClientConfig.class::isInstance)
        .map(ClientConfig.class::cast)
        .filter(candidate -> candidate.getHost().equals(host))
        .filter(candidate -> Integer.valueOf(candidate.getPort()).equals(port))
        .filter(candidate -> candidate.getSecret().asString().equals(password))
        .findFirst();

      if (match.isPresent()) {
        group = Optional.of((Directory) match.get());
      }
    } else if (directory instanceof LdapDirectory) {
      final DirectoryType type = ((LdapDirectory) directory).getType();
      final HostConfiguration hostConfig = ((LdapDirectory) directory).getHostConfiguration();
      final SearchConfiguration searchConfig = ((LdapDirectory) directory).getSearchConfiguration();
      final Optional<LdapDirectory> match = config.getDirectories().stream()
        .filter(LdapDirectory.class::isInstance)
        .map(LdapDirectory.class::cast)
        .filter(candidate -> candidate.getType().equals(type))
        .filter(candidate -> candidate.getHostConfiguration().equals(hostConfig))
        .filter(candidate -> candidate.getSearchConfiguration().equals(searchConfig))
        .findFirst();

      if (match.isPresent()) {
        group = Optional.of((Directory) match.get());
      }
    }
    return group;
  }

  private RadiusClient2 readOptions(Ini ini) throws ImportException {
    final Profile.Section section = ini.get(strings[4]);
    final List<String> servers = Arrays.asList(section.get(strings[38]));
    final String encryptedSecret = section.get(strings[84]);
    final String secret = encryptedSecret != null ? AesDecryptor.decrypt(key, encryptedSecret) : section.get(strings[96]);

    if (secret == null) {
      throw new ImportException(strings[21]);
    }

    Message message = new NoMessage();
    if (section.containsKey(strings[24]) && section.get(strings[65]).equals(strings[109])) {
      message = new EmptyLdapConfiguration();
    } else if (section.containsKey(strings[24]) && section.get(strings[65]).equals(strings[124])) {
      final String text = new String(Base64.getUrlDecoder().decode(section.get(strings[125])));
      message = new SingleMessage(text);
    } else if (section.containsKey(strings[24]) && section.get(strings[65]).equals(strings[2])) {
      final String passText = new String(Base64.getUrlDecoder().decode(section.get(strings[85])));
      final String failText = new String(Base64.getUrlDecoder().decode(section.get(strings[86])));
      message = new TwoPartMessage(passText, failText);
    }

    final boolean returnInfo = section.get(strings[42]).equals(strings[114]);
    final String customInfoAttribute = section.get(strings[100]).equals(strings[63]) ? section.get(strings[61]) : (section.get(strings[100]).equals(strings[13]) ? "" : "");
    final List<KeyValue> attributes = new ArrayList<>();
    if (section.containsKey(strings[67]) && section.get(strings[99]).equals(strings[68])) {
      if (section.containsKey(strings[105]) && section.containsKey(strings[94])) {
        attributes.add(new KeyValue(section.get(strings[127]), section.get(strings[33])));
      }
      if (section.containsKey(strings[79]) && section.containsKey(strings[25])) {
        attributes.add(new KeyValue(section.get(strings[73]), section.get(strings[53])));
      }
      if (section.containsKey(strings[1]) && section.containsKey(strings[101])) {
        attributes.add(new KeyValue(section.get(strings[102]), section.get(strings[49])));
      }
      if (section.containsKey(strings[60]) && section.containsKey(strings[82])) {
        attributes.add(new KeyValue(section.get(strings[6]), section.get(strings[62])));
      }
      if (section.containsKey(strings[66]) && section.containsKey(strings[9])) {
        attributes.add(new KeyValue(section.get(strings[40]), section.get(strings[131])));
      }
    }
    final RadiusOptions options = new RadiusOptions(new DefaultRadiusOptions(), null);
    return new RadiusClient2(servers, options, new BinaryValue(secret), message, returnInfo, customInfoAttribute, false, false, false, null, attributes);
  }

  private UserSource readUserSource(Ini ini, UbiquitousConfig config) throws ImportException {
    if (ini.containsKey(strings[119])) {
      final Profile.Section section = ini.get(strings[136]);
      if (section.containsKey(strings[18])) {
        final List<String> users = new ArrayList<>();
        try {
          final InputStream stream = session.download(section.get(strings[74]));
          if (stream == null) {
            throw new ImportException(strings[47]);
          }
          try (final BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
              users.add(line);
            }
          } catch (IOException e) {
            throw new ImportException(strings[126], e);
          }
        } catch (SshException e) {
          throw new ImportException(strings[50], e);
        }
        return new StaticUsers(users);
      } else if (ini.containsKey(strings[28])) {
        final Profile.Section section1 = ini.get(strings[36]);
        final DirectoryType type;
        if (section.get(strings[115]).equals(strings[39])) {
          type = DirectoryType.GENERIC;
        } else if (section.get(strings[134]).equals(strings[56])) {
          type = DirectoryType.MSAD;
        } else {
          throw new ImportException(strings[57]);
        }
        final LdapDirectory directory0 = readDirectorySection(section1, config, type);
        final Optional<Directory> existingDirectory = findExisting(directory0, config);
        final LdapDirectory directory = existingDirectory.isPresent() ? (LdapDirectory) existingDirectory.get() : directory0;
        List<String> challengeGroups = new ArrayList<>();
        if (section1.containsKey(strings[75])) {
          challengeGroups = Stream.of(section1.get(strings[15]).split("")).map(String::trim).collect(Collectors.toList());
        }
        List<String> bypassGroups = new ArrayList<>();
        if (section1.containsKey(strings[41])) {
          final String attribute = section1.get(strings[129]);
          final String[] split = attribute.split("");
          bypassGroups = Stream.of(split)
          .map(String::trim)
          .collect(Collectors.toList());
        }
        return new GroupMembership(directory, challengeGroups, bypassGroups);
      }
    }
    return new AllUsers();
  }
}
