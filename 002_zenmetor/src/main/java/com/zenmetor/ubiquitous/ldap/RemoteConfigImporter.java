package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.LoginTcConfig;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.crypto.IniImporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.ini4j.Ini;

public class RemoteConfigImporter implements AutoCloseable {
    private final String hostName;
    private final DefaultArtifactVersion minVersion;
    private final String settingsFile;
    private final String applicationsFile;
    private final String userFile;
    private final String groupsFile;
    private final String rolesFile;
    private final String policyFile;
    private final String keysFile;
    private final String listingPath;
    private final String iniPathTemplate;

    private SshSession session;
    private ByteSink random;
    private String host;

    private static final String[] STRINGS;

    static {
        // Decodes the string table; the first chunk is 6 chars long, every later chunk's length precedes it.
        String[] decoded = new String[67];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0006';
        int position = -1;
        int key = 18;
        boolean lastPart = false;
        while (true) {
            position++;
            decoded[count++] = decode(packed.substring(position, position + chunkLength), key);
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = ""
                    .length();
            chunkLength = '\u0018';
            position = -1;
            key = 89;
            lastPart = true;
        }
        STRINGS = decoded;
    }

    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 41;
                    break;
                case 1:
                    mask = 122;
                    break;
                case 2:
                    mask = 83;
                    break;
                case 3:
                    mask = 5;
                    break;
                case 4:
                    mask = 123;
                    break;
                case 5:
                    mask = 80;
                    break;
                default:
                    mask = 54;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    public RemoteConfigImporter(final SshSession session, final ByteSink random, final String host) {
        this.hostName = STRINGS[14];
        this.minVersion = new DefaultArtifactVersion(STRINGS[3]);
        this.settingsFile = STRINGS[54];
        this.applicationsFile = STRINGS[41];
        this.userFile = STRINGS[15];
        this.groupsFile = STRINGS[23];
        this.rolesFile = STRINGS[32];
        this.policyFile = STRINGS[60];
        this.keysFile = STRINGS[36];
        this.listingPath = String.format(STRINGS[12], STRINGS[11]);
        this.iniPathTemplate = String.format(STRINGS[53], STRINGS[11]);
        this.session = session;
        this.random = random;
        this.host = host;
        if (Directory.getInstance() == null)
            AuthenticationException.setFlag("");
    }

    public ConnectionInfo emptyResult() {
        return null;
    }

    public ConnectionInfo fetchAccount(final String username) throws ImportException {
        try {
            HostKeyInfo info = session.open(host, username);
            return new ConnectionInfo(info.getHostKey(), info.getFingerprint());
        } catch (SshException e) {
            throw new ImportException(e.getMessage(), e);
        }
    }

    public LevelSettings checkImportStatus(final String username, final String password, final String fingerprint,
                                           final ExchangeFactory factory, final LoginTcConfig loginTc, final HttpProxy proxy,
                                           final HttpTrust httpTrust) {
        LevelSettings result = new LevelSettings();
        result.level1 = Level.FAILURE;
        HostKeyInfo info = null;
        try {
            info = session.open(host, username);
        } catch (SshException e) {
            return result;
        }
        boolean fingerprintMatch = info.getFingerprint().equals(fingerprint);

        if (!fingerprintMatch) {
            return result;
        } else {
            result.level1 = Level.SUCCESS;
            result.level2 = Level.FAILURE;
        }

        boolean authenticateSuccess = false;
        try {
            authenticateSuccess = session.authenticate(host, username, password, fingerprint);
        } catch (SshException e) {
            return result;
        }

        if (!authenticateSuccess) {
            return result;
        } else {
            result.level2 = Level.SUCCESS;
            result.level3 = Level.FAILURE;
        }
        try (InputStream inputStream = session.download(STRINGS[66])) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String version = reader.lines().collect(Collectors.joining());
            reader.close();
            if (version == null || !version.startsWith(STRINGS[49]))
                return result;
            if (new DefaultArtifactVersion(version.substring(STRINGS[49].length())).compareTo(minVersion) < 0)
                return result;
        } catch (SshException | IOException e) {
            return result;
        }
        result.level3 = Level.SUCCESS;
        result.level4 = Level.FAILURE;
        List<String> files = null;
        try {
            files = session.listDirectory(listingPath);
            if (files.isEmpty()) {
                return result;
            }
        } catch (SshException e) {
            return result;
        }
        result.level4 = Level.SUCCESS;
        result.level5 = Level.FAILURE;
        List<String> applications = new ArrayList<String>();
        for (String iniPath : files) {
            try (InputStream inputStream = session.download(String.format(iniPathTemplate, iniPath))) {
                Ini iniFile = new Ini(inputStream);
                String name = iniFile.get(STRINGS[21], STRINGS[20]);
                if (name != null) {
                    return result;
                }
                name = iniFile.get(STRINGS[63], STRINGS[64]);
                String requiredValue;
                if (iniFile.get(STRINGS[63], STRINGS[58]) != null) {
                    requiredValue = iniFile.get(STRINGS[63], STRINGS[24]);
                } else {
                    requiredValue = iniFile.get(STRINGS[63], STRINGS[31]);
                }
                if (name == null || requiredValue == null) {
                    return result;
                }
                applications.add(name);
            } catch (SshException | IOException | NullPointerException e) {
                return result;
            }
        }
        result.level5 = Level.SUCCESS;
        result.level6 = Level.FAILURE;
        for (String applicationUid : applications) {
            try {
                factory.createExchange(loginTc.getApiHost(), loginTc.getApiKey().asString(), proxy, httpTrust)
                        .getApplication(applicationUid);
            } catch (LoginTCClientException | InterruptedException e) {
                return result;
            }
        }
        result.level6 = Level.SUCCESS;
        result.level7 = Level.FAILURE;
        for (String iniPath : files) {
            String name = iniPath;
            try (InputStream inputStream = session.download(String.format(iniPathTemplate, name))) {
                Ini iniFile = new Ini(inputStream);
                if (iniFile.containsKey(STRINGS[55])) {
                    String selector = iniFile.get(STRINGS[61], STRINGS[29]);
                    String value = iniFile.get(STRINGS[61], STRINGS[38]);
                    boolean selectorMatches = STRINGS[8].equals(selector) || STRINGS[47].equals(selector);
                    boolean valueSpecified = !(value == null || value.trim().isEmpty());
                    if (selectorMatches && !valueSpecified) {
                        return result;
                    }
                }
                if (iniFile.containsKey(STRINGS[0])) {
                    String selector = iniFile.get(STRINGS[10], STRINGS[5]);
                    String value = iniFile.get(STRINGS[10], STRINGS[56]);
                    boolean selectorMatches = STRINGS[16].equals(selector) || STRINGS[44].equals(selector);
                    boolean valueSpecified = !(value == null || value.trim().isEmpty());
                    if (selectorMatches && !valueSpecified) {
                        return result;
                    }
                }
            } catch (SshException | IOException | NullPointerException e) {
                return result;
            }
        }
        result.level7 = Level.SUCCESS;
        return result;
    }

    public SettingsHolder importConfiguration(final String username, final String password, final String fingerprint,
                                              final UbiquitousConfig oldConfig, final ExchangeFactory factory, final LoginTcConfig loginTc,
                                              final HttpProxy proxy, final HttpTrust httpTrust) throws ImportException {
        SettingsHolder holder = new SettingsHolder();
        UbiquitousConfig safeOldConfig = oldConfig;
        IniImporter importer = new IniImporter(random, session);
        try {
            if (!session.authenticate(host, username, password, fingerprint))
                throw new ImportException(STRINGS[42]);
        } catch (SshException e) {
            throw new ImportException(STRINGS[57], e);
        }
        try (InputStream keyStream = session.download(STRINGS[27])) {
            if (keyStream != null) {
                byte[] key = keyStream.readAllBytes();
                if (key.length == 32) {
                    importer.setKey(key);
                } else {
                    throw new ImportException(STRINGS[39]);
                }
            } else {
                throw new ImportException(STRINGS[33]);
            }
        } catch (SshException e) {
            throw new ImportException(STRINGS[1], e);
        } catch (IOException e) {
            throw new ImportException(STRINGS[4], e);
        }
        try (InputStream propertiesStream = session.download(STRINGS[19])) {

            if (propertiesStream != null) {
                Properties properties = new Properties();
                properties.load(propertiesStream);
                if (!properties.isEmpty()) {
                    safeOldConfig = importer.applyServer(properties, safeOldConfig);
                } else {
                    throw new ImportException(STRINGS[62]);
                }
            } else {
                throw new ImportException(STRINGS[26]);
            }
        } catch (SshException e) {
            throw new ImportException(STRINGS[48], e);
        } catch (IOException e) {
            throw new ImportException(STRINGS[50], e);
        }

        String firstCertificates = null;
        try (InputStream firstCertificateStream = session.download(STRINGS[35])) {
            if (firstCertificateStream != null) {
                firstCertificates = new BufferedReader(new InputStreamReader(firstCertificateStream, StandardCharsets.UTF_8))
                        .lines().collect(Collectors.joining("\n"));
                if (firstCertificates.isEmpty()) {
                    throw new ImportException(STRINGS[43]);
                }
            } else {
                throw new ImportException(STRINGS[34]);
            }
        } catch (SshException e) {
            throw new ImportException(STRINGS[52], e);
        } catch (IOException e) {
            throw new ImportException(STRINGS[6], e);
        }

        String secondCertificates = null;
        try (InputStream secondCertificateStream = session.download(STRINGS[65])) {
            if (secondCertificateStream != null) {
                secondCertificates = new BufferedReader(new InputStreamReader(secondCertificateStream, StandardCharsets.UTF_8))
                        .lines().collect(Collectors.joining("\n"));
                if (secondCertificates.isEmpty()) {
                    throw new ImportException(STRINGS[22]);
                }
            } else {
                throw new ImportException(STRINGS[18]);
            }
        } catch (SshException e) {
            throw new ImportException(STRINGS[13], e);
        } catch (IOException e) {
            throw new ImportException(STRINGS[17], e);
        }

        UbiquitousConfig newConfig = importer.addCertificates(firstCertificates, secondCertificates, safeOldConfig);

        Properties hostProperties = null;
        try (InputStream inputStream = session.download(STRINGS[19])) {
            if (inputStream != null) {
                hostProperties = new Properties();
                hostProperties.load(inputStream);
                if (hostProperties.isEmpty()) {
                    throw new ImportException(STRINGS[51]);
                }
            } else {
                throw new ImportException(STRINGS[2]);
            }
        } catch (SshException e) {
            throw new ImportException(STRINGS[46], e);
        } catch (IOException e) {
            throw new ImportException(STRINGS[28], e);
        }
        try (InputStream inputStream = session.download(STRINGS[9])) {
            if (inputStream != null) {
                holder.setAllowedHosts(importer.readHostList(hostProperties, inputStream));
            } else {
                throw new ImportException(STRINGS[25]);
            }
        } catch (SshException e) {
            throw new ImportException(STRINGS[45], e);
        } catch (IOException e) {
            throw new ImportException(STRINGS[30], e);
        }
        List<Ini> iniFiles = new ArrayList<Ini>();
        try {
            List<String> files = session.listDirectory(listingPath);
            if (!files.isEmpty()) {
                for (String iniPath : files) {
                    try (InputStream inputStream = session.download(String.format(iniPathTemplate, iniPath))) {
                        Ini iniFile = new Ini(inputStream);
                        iniFiles.add(iniFile);
                    } catch (SshException e) {
                        throw new ImportException(STRINGS[59], e);
                    } catch (IOException e) {
                        throw new ImportException(STRINGS[40], e);
                    }
                }
            } else {
                throw new ImportException(STRINGS[7]);
            }
        } catch (SshException e) {
            throw new ImportException(STRINGS[37], e);
        }
        for (Ini iniFile : iniFiles) {
            newConfig = importer.importApplication(iniFile, newConfig, factory, loginTc, proxy, httpTrust);
        }
        holder.setConfig(newConfig);
        return holder;
    }

    @Override
    public void close() {
        session.close();
    }
}
