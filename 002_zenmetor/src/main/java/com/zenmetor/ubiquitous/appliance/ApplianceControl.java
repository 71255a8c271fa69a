/*
 * Declares the operations for querying and managing an appliance. They cover status and version,
 * login, CPU, memory and disk figures, and the hostname and serial number. They also cover trusted
 * hosts, upgrades, reboot and shutdown, the certificate bundle and key-material receivers, config
 * export and import, log files, the certificate chain and the service ports. Receivers registered
 * here get CertificateBundle values through KeyMaterialReceiver.receive. Upgrades come in two
 * forms: an InputStream, whose rejection is signalled by a checked exception, or a package path
 * whose progress is reported to an InstallCallback.
 */
package com.zenmetor.ubiquitous.appliance;

import java.io.InputStream;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

public interface ApplianceControl {

	public boolean isRunning();

	public String getVersion();

	public boolean login(final String name, final String password);

	public double getCpuLoad();

	public long getMemoryTotal();

	public long getMemoryFree();

	public long getDiskTotal();

	public long getDiskFree();

	public String getHostname();

	public TrustedHosts getTrustedHosts();

	public void setTrustedHosts(final TrustedHosts trustedHosts);

	public Optional<String> getPendingUpgrade();

	public void installUpgrade(final InputStream upgradePackage) throws ApplianceService.InvalidUpgradePackageException;

	public void reboot();

	public void shutdown();

	public Optional<CertificateBundle> getCertificateBundle();

	public void setCertificateBundle(final CertificateBundle certificateBundle);

	public void resetCertificates();

	public void registerReceiver(final KeyMaterialReceiver receiver);

	public void unregisterReceiver(final KeyMaterialReceiver receiver);

	public byte[] exportConfig();

	public void importConfig(final byte[] config);

	public List<Path> listLogFiles();

	public InputStream openLogFile(final Path filePath);

	public String getSerialNumber();

	public List<X509Certificate> getCertificateChain();

	public void startUpgrade(Path packagePath, int serverPort, InstallCallback installCallback);

	public int getHttpPort();

	public int getHttpsPort();

	public int getRadiusAuthPort();

	public int getRadiusAcctPort();

}
