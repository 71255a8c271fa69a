/*
 * Contract for a managed appliance host. It groups health and resource figures, session counts, a
 * login check, the allowed-host list, licence and certificate state with CertificateListener
 * registration, upgrade and power control, a byte secret, and log file access.
 */
package com.zenmetor.ubiquitous.ldap;

import java.io.InputStream;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

public interface Appliance {

    public boolean isRunning();

    public String getHostname();

    public boolean authenticate(String username, String password);

    public double getCpuUsage();

    public long getMemoryTotal();

    public long getMemoryFree();

    public long getDiskTotal();

    public long getDiskFree();

    public String getVersion();

    public AccessList getAllowedHosts();

    public void setAllowedHosts(AccessList hostList);

    /**
     * Optional lets an implementation report that no licence key is present.
     */
    public Optional<String> getLicenseKey();

    /**
     * InvalidUpgradePackageException, nested in ApplianceService, is the only checked exception in
     * this contract.
     */
    public void installUpgrade(InputStream bundle) throws ApplianceService.InvalidUpgradePackageException;

    public void reboot();

    public void shutdown();

    /**
     * An empty Optional means no chain is available.
     */
    public Optional<CertificateChain> getCertificateChain();

    public void setCertificateChain(CertificateChain chain);

    public void notifyCertificateChange();

    public void addListener(CertificateListener listener);

    public void removeListener(CertificateListener listener);

    public byte[] getSecret();

    public void setSecret(byte[] secret);

    public List<Path> listLogFiles();

    public InputStream openLogFile(Path path);

    public String getSerialNumber();

    public List<X509Certificate> getCertificates();

    /**
     * This has no public modifier but is still public, because interface methods are public by
     * default. It returns void, so any output must reach the caller through the Verifier it is
     * given.
     */
    void tailLog(Path logFile, int lineCount, Verifier listener);

    public int getSessionCount();

    public int getMaxSessions();

    public int getActiveSessions();

    public int getFailedLogins();

}
