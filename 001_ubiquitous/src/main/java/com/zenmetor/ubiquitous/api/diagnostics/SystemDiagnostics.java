/*
 * Builds a SystemHealth snapshot. It first pings the cloud API with the stored host, key, proxy
 * and trust settings and records success or the error message. Then, only while the appliance
 * reports running, it adds CPU, memory and disk entries judged against the HealthStatus threshold.
 */
package com.zenmetor.ubiquitous.api.diagnostics;

import com.zenmetor.client.LoginTCClientException;
import com.zenmetor.ubiquitous.config.LoginTcConfig;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.ldap.Appliance;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;
import com.zenmetor.ubiquitous.model.ConnectivityHealth;
import com.zenmetor.ubiquitous.model.CpuHealth;
import com.zenmetor.ubiquitous.model.DiskHealth;
import com.zenmetor.ubiquitous.model.HealthStatus;
import com.zenmetor.ubiquitous.model.MemoryHealth;
import com.zenmetor.ubiquitous.model.SystemHealth;

import java.io.IOException;

/**
 * The connector's health: the cloud API reached with the stored settings and, on an appliance, CPU, memory and disk
 * use under the threshold (per cent).
 */
public final class SystemDiagnostics {

    private SystemDiagnostics() {
    }

    public static SystemHealth collect(final ConfigurationStore store, final ExchangeFactory exchanges, final Appliance appliance) {
        final UbiquitousConfig config = store.getConfig();
        // orElseThrow raises NoSuchElementException when no LoginTC settings are stored, before
        // any check runs.
        final LoginTcConfig loginTc = config.getLoginTc().orElseThrow();
        final SystemHealth health = new SystemHealth();
        try {
            exchanges.createExchange(loginTc.getApiHost(), loginTc.getApiKey().asString(),
                    config.getSettings().getHttpProxy().orElse(null), config.getSettings().getHttpTrust().orElse(null)).ping();
            health.connectivity = new ConnectivityHealth(true, loginTc.getApiHost(), null);
        } catch (LoginTCClientException | IOException | InterruptedException e) {
            health.connectivity = new ConnectivityHealth(false, loginTc.getApiHost(), e.getMessage());
        }
        // When the appliance is not running, the CPU, memory and disk entries are not assigned
        // here.
        if (appliance.isRunning()) {
            final double load = appliance.getCpuUsage();
            // The load is scaled by 100 to compare with the per-cent threshold. A load of 0.85
            // against a threshold of 90 gives 85 < 90, so CPU is nominal.
            health.cpu = new CpuHealth(load * 100 < HealthStatus.getThreshold(), load);
            final long memoryTotal = appliance.getMemoryTotal();
            final long memoryFree = appliance.getMemoryFree();
            health.memory = new MemoryHealth(nominal(memoryTotal, memoryFree), memoryTotal, memoryFree);
            final long diskTotal = appliance.getDiskTotal();
            final long diskFree = appliance.getDiskFree();
            health.disk = new DiskHealth(nominal(diskTotal, diskFree), diskTotal, diskFree);
        }
        return health;
    }

    public static SystemHealth getStatus(final ConfigurationStore store, final ExchangeFactory exchanges, final Appliance appliance) {
        return collect(store, exchanges, appliance);
    }

    private static boolean nominal(final long total, final long free) {
        // Cross-multiplies in long arithmetic instead of dividing. Total 1000, free 150 and
        // threshold 90 give 850 * 100 = 85000 < 90000, which is nominal. A total of 0 gives 0 < 0,
        // which is not nominal, and no division by zero occurs.
        return (total - free) * 100 < (long) HealthStatus.getThreshold() * total;
    }
}
