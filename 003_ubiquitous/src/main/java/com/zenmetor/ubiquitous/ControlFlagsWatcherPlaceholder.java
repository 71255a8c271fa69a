// Stand-in for the appliance's operating system: NTP, the staged upgrade, the request to apply it, the secret and the admin account are only kept as files in the data directory.
package com.zenmetor.ubiquitous;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.management.OperatingSystemMXBean;
import com.zenmetor.ubiquitous.ldap.AccessList;
import com.zenmetor.ubiquitous.ldap.ApplianceService.ApplianceServiceRuntimeException;
import com.zenmetor.ubiquitous.ldap.CertificateChain;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

final class ControlFlagsWatcherPlaceholder extends AbstractFileWatcher {

    /**
     * The cast needs a JDK whose platform bean implements the com.sun.management interface. That
     * interface supplies the CPU and memory figures below.
     */
    private static final OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    /**
     * One mapper serves every call, since ObjectMapper is thread-safe once configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private final Path directory;

    ControlFlagsWatcherPlaceholder(Path directory, CertificateChain certificateChain) {
        super(directory, certificateChain);
        this.directory = directory;
    }

    @Override
    public boolean isRunning() {
        // Always reports running.
        return true;
    }

    @Override
    public String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            // UnknownHostException is an IOException, so a host that cannot be resolved surfaces
            // as this runtime exception.
            throw new ApplianceServiceRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public boolean authenticate(String username, String password) {
        // the appliance's account: one line "user:crypt(3) hash" in the file passwd, checked as CryptPasswordChecker checks its hash
        Path file = directory.resolve("passwd");
        // A null or empty password, or a missing account file, fails without reading anything.
        if (password == null || password.isEmpty() || Files.notExists(file)) {
            return false;
        }
        try {
            // Splits at the first colon only, so the hash may contain colons. For example,
            // "admin:xy:z" gives user admin and hash "xy:z". A line without a colon yields one
            // element and fails the login.
            String[] account = Files.readString(file).trim().split(":", 2);
            return account.length == 2 && account[0].equals(username) && CryptPasswordChecker.matches(account[1], password);
        } catch (IOException | IllegalArgumentException e) {
            throw new ApplianceServiceRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public double getCpuUsage() {
        // System-wide CPU load as a fraction from 0.0 to 1.0, or negative when it is not
        // available.
        return os.getCpuLoad();
    }

    @Override
    public long getMemoryTotal() {
        return os.getTotalMemorySize();
    }

    @Override
    public long getMemoryFree() {
        return os.getFreeMemorySize();
    }

    @Override
    public long getDiskTotal() {
        try {
            // Total size, in bytes, of the file store holding the data directory.
            return Files.getFileStore(directory).getTotalSpace();
        } catch (IOException e) {
            throw new ApplianceServiceRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public long getDiskFree() {
        try {
            // Usable space counts only what this JVM may write, so it can be smaller than the
            // store's raw free space.
            return Files.getFileStore(directory).getUsableSpace();
        } catch (IOException e) {
            throw new ApplianceServiceRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public String getSerialNumber() {
        try {
            // Trimmed to drop the file's trailing newline. A host without this file raises the
            // runtime exception.
            return Files.readString(Path.of("/etc/machine-id")).trim();
        } catch (IOException e) {
            throw new ApplianceServiceRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public AccessList getAllowedHosts() {
        Path file = directory.resolve("ntp.json");
        if (Files.notExists(file)) {
            // With no ntp.json, an unrestricted empty list is returned.
            return new AccessList(false, List.of());
        }
        try {
            NtpSettings ntp = mapper.readValue(file.toFile(), VersionedNtpConfig.class).ntpSettings;
            // Mirrors setAllowedHosts: enabled maps back to restricted and servers to the entries,
            // so a write followed by a read round-trips the list.
            return new AccessList(ntp.enabled, ntp.servers);
        } catch (IOException e) {
            throw new ApplianceServiceRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void setAllowedHosts(AccessList hostList) {
        try {
            // Rewrites the whole file each time with format version 1.
            mapper.writeValue(directory.resolve("ntp.json").toFile(),
                    new VersionedNtpConfig(1, new NtpSettings(hostList.isRestricted(), hostList.getEntries())));
        } catch (IOException e) {
            throw new ApplianceServiceRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public Optional<String> getLicenseKey() {
        Path file = directory.resolve("upgrade.pkg");
        // Reports a staged upgrade by returning the file name upgrade.pkg when it exists, and
        // nothing otherwise.
        return Files.exists(file) ? Optional.of(file.getFileName().toString()) : Optional.empty();
    }

    @Override
    public void installUpgrade(InputStream bundle) {
        try {
            // Replaces any earlier staged package. Files.copy does not close the stream, so the
            // caller still owns it.
            Files.copy(bundle, directory.resolve("upgrade.pkg"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ApplianceServiceRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Each call overwrites upgrade.request with the current instant as ISO-8601 text in the
     * platform charset.
     */
    @Override
    public void reboot() {
        // applies the staged upgrade (the twin LocalPasswordBackend calls it startUpgrade)
        write("upgrade.request", Instant.now().toString().getBytes());
    }

    @Override
    public void shutdown() {
        // discards the staged upgrade (the twin calls it cancelUpgrade)
        try {
            // Succeeds even when nothing is staged.
            Files.deleteIfExists(directory.resolve("upgrade.pkg"));
        } catch (IOException e) {
            throw new ApplianceServiceRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] getSecret() {
        Path file = directory.resolve("secret");
        try {
            // A missing secret reads as an empty array rather than an error.
            return Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
        } catch (IOException e) {
            throw new ApplianceServiceRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void setSecret(byte[] secret) {
        // Overwrites any earlier secret.
        write("secret", secret);
    }

    private void write(String name, byte[] content) {
        try {
            // Creates or truncates the file. The data directory itself must already exist.
            Files.write(directory.resolve(name), content);
        } catch (IOException e) {
            throw new ApplianceServiceRuntimeException(e.getMessage(), e);
        }
    }
}
