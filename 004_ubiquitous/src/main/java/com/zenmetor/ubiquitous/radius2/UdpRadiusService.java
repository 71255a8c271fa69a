package com.zenmetor.ubiquitous.radius2;

import com.zenmetor.ubiquitous.appliance.EventService;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.core.Lifecycle;
import com.zenmetor.ubiquitous.ldap.AuthenticatorFactory;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.ldap.TimeProvider;
import com.zenmetor.ubiquitous.ldap.TokenStore;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.aaa4j.radius.core.dictionary.Dictionaries;
import org.aaa4j.radius.core.dictionary.Dictionary;
import org.aaa4j.radius.core.dictionary.dictionaries.StandardDictionary;
import org.aaa4j.radius.dictionaries.freeradius.FreeRadiusDictionary;
import org.aaa4j.radius.server.RadiusServer;
import org.aaa4j.radius.server.servers.UdpRadiusServer;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public final class UdpRadiusService implements Lifecycle {
    private static final Dictionary dictionary = Dictionaries.of(new StandardDictionary(), new FreeRadiusDictionary());
    private static final ExecutorService executor = new ThreadPoolExecutor(
        8, 64, 1_000L, TimeUnit.MILLISECONDS,
        new SynchronousQueue<>(), new BasicThreadFactory.Builder().daemon(true).build());

    private final RadiusServer server;

    public UdpRadiusService(final InetSocketAddress address, final ConfigurationStore configProvider, final TimeProvider clock, final EventService eventService, final AuthenticatorFactory authenticatorFactory, final TokenStore tokenStore) {
        server = UdpRadiusServer.newBuilder()
            .bindAddress(address)
            .dictionary(dictionary)
            .deduplicationCacheSupplier(LoggingDeduplicationCache::new)
            .handler(new UdpRadiusHandler(configProvider, clock, eventService, authenticatorFactory, tokenStore))
            .executor(executor)
            .build();
    }

    public synchronized void start() throws InterruptedException {
        server.start();
    }

    public synchronized void stop() throws InterruptedException {
        server.stop();
    }

    public synchronized void reload(final UbiquitousConfig config) {
        // the handler reads the endpoints and secrets from the store for each packet; UDP has no certificates to swap
    }
}
