/*
 * Counts authentication attempts per client id and per user key, and turns them into temporary
 * lockouts once a configured threshold is reached within a sliding time window. update records
 * attempts in the histories map and moves a key into the buckets map when its count hits the
 * threshold. find and findAll report active lockouts, and expire prunes both maps on each update
 * or findAll. onConfigChanged drops state for clients that vanished or lost their rate limit;
 * every public method synchronizes on this instance, which guards both plain HashMaps.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.AuthProfile;
import com.zenmetor.ubiquitous.config.ClientConfig2;
import com.zenmetor.ubiquitous.config.RateConfig;
import com.zenmetor.ubiquitous.config.UbiquitousConfiguration;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RequestThrottle implements RecordStore, ConfigListener {

    private final TimeZoneProvider clock;
    /**
     * Client id to the registry of locked keys, each LimitState's lastServiced instant being the
     * end of its lockout.
     */
    private final Map<String, DeviceRegistry> buckets = new HashMap<String, DeviceRegistry>();
    /**
     * Client id to per-key attempt timestamps in arrival order, oldest first.
     */
    private final Map<String, AttemptHistory> histories = new HashMap<String, AttemptHistory>();

    public RequestThrottle(TimeZoneProvider clock) {
        this.clock = clock;
    }

    @Override
    public synchronized Optional<LimitState> find(ClientConfig2 client, String username) {
        Instant now = clock.now();
        // With no rate limit configured no lockout is reported, even if a stale entry remains.
        if (client.getAuth().getRateLimit().isEmpty() || !buckets.containsKey(client.getId())) {
            return Optional.empty();
        }
        var registry = buckets.get(client.getId());
        if (!registry.devices.containsKey(username)) {
            return Optional.empty();
        }
        LimitState state = registry.devices.get(username);
        Instant li = state.lastServiced();
        // A lock still in force is returned; one that has ended, including one ending exactly now,
        // is removed so later lookups skip it.
        if (li.isAfter(now)) {
            return Optional.of(state);
        }
        registry.devices.remove(username);
        return Optional.empty();
    }

    @Override
    public synchronized void add(ClientConfig2 client, String deviceUserId) {
        var registry = buckets.get(client.getId());
        if (registry == null) {
            return;
        }
        LimitState state = registry.devices.get(deviceUserId);
        if (state == null) {
            return;
        }
        // LimitState is replaced rather than mutated, withAttempts giving a copy with the
        // violation count raised by one; keys with no active lock are ignored.
        registry.devices.put(deviceUserId, state.withAttempts(state.violationCount() + 1));
    }

    @Override
    public synchronized void update(ClientConfig2 client, String deviceUserId) {
        Instant now = clock.now();
        // Expiry runs first so stale timestamps and ended locks do not count toward this attempt.
        expire(client, now);
        // Attempts by an already locked key are not recorded, so retries during a lockout do not
        // extend it.
        if (client.getAuth().getRateLimit().isEmpty() || find(client, deviceUserId).isPresent()) {
            return;
        }
        if (!histories.containsKey(client.getId())) {
            histories.put(client.getId(), new AttemptHistory());
        }
        RateConfig rateConfig = client.getAuth().getRateLimit().get();
        AttemptHistory clientHistory = histories.get(client.getId());
        if (!clientHistory.attemptsByKey.containsKey(deviceUserId)) {
            clientHistory.attemptsByKey.put(deviceUserId, new LinkedList<>());
        }
        var deviceHistory = clientHistory.attemptsByKey.get(deviceUserId);
        deviceHistory.addLast(now);
        // Example: threshold 3, window 60 s, lockout 300 s. Attempts at t=0, 10 and 20 s reach
        // size 3 on the third, locking the key until t=320 s; attempts at t=0 and 70 s leave size
        // 1, because expire drops t=0 as it is before 70-60=10.
        if (deviceHistory.size() < rateConfig.getThreshold()) {
            return;
        }
        Instant lock = now.plus(Duration.ofSeconds(rateConfig.getLockoutSeconds()));
        LimitState lfe = new LimitState(deviceUserId, lock, new RateLimit(rateConfig), 0);
        if (!buckets.containsKey(client.getId())) {
            buckets.put(client.getId(), new DeviceRegistry());
        }
        buckets.get(client.getId()).devices.put(deviceUserId, lfe);
        // History is cleared on lockout, so once the lock ends the key counts from zero again.
        clientHistory.attemptsByKey.remove(deviceUserId);
    }

    @Override
    public synchronized void remove(ClientConfig2 client, String deviceUserId) {
        if (!histories.containsKey(client.getId())) {
            return;
        }
        var registry = histories.get(client.getId());
        // Only the attempt history is dropped; an active lock on the same key stays until revoked
        // or expired.
        registry.attemptsByKey.remove(deviceUserId);
    }

    @Override
    public synchronized void revoke(ClientConfig2 client, String deviceUserId) {
        if (!buckets.containsKey(client.getId())) {
            return;
        }
        var registry = buckets.get(client.getId());
        // Removes only the lock; a missing client or key is a no-op.
        registry.devices.remove(deviceUserId);
    }

    @Override
    public synchronized Collection<LimitState> findAll(ClientConfig2 client) {
        Instant now = clock.now();
        expire(client, now);
        // An empty registry stands in when the client has no locks, giving an empty list; the
        // ArrayList copy keeps callers away from the internal map.
        DeviceRegistry registry = buckets.getOrDefault(client.getId(), new DeviceRegistry());
        return new ArrayList<LimitState>(registry.getDevices().values());
    }

    @Override
    public synchronized void onConfigChanged(UbiquitousConfiguration configuration) {
        var clients = configuration.getRadiusEndpoints().stream()
                .collect(Collectors.toMap(AuthProfile::getId, Function.identity()));
        var clientIds = clients.keySet();
        for (var it = buckets.entrySet().iterator(); it.hasNext();) {
            var obj = it.next();
            // State is kept only for clients that still exist and still have a rate limit;
            // removing through the iterator avoids ConcurrentModificationException.
            if (!clientIds.contains(obj.getKey()) || clients.get(obj.getKey()).getAuth().getRateLimit().isEmpty()) {
                it.remove();
            }
        }
        for (var it = histories.entrySet().iterator(); it.hasNext();) {
            var obj = it.next();
            if (!clientIds.contains(obj.getKey()) || clients.get(obj.getKey()).getAuth().getRateLimit().isEmpty()) {
                it.remove();
            }
        }
    }

    private void expire(ClientConfig2 client, Instant now) {
        // Turning the rate limit off discards every lock and attempt history for the client.
        if (client.getAuth().getRateLimit().isEmpty()) {
            buckets.remove(client.getId());
            histories.remove(client.getId());
            return;
        }
        RateConfig rateConfig = client.getAuth().getRateLimit().get();
        {
            var registry = buckets.get(client.getId());
            if (registry != null) {
                for (var it = registry.devices.entrySet().iterator(); it.hasNext();) {
                    var obj = it.next();
                    // Locks are removed only strictly after their end instant; one ending exactly
                    // now survives here but is removed by find.
                    if (obj.getValue().lastServiced().isBefore(now)) {
                        it.remove();
                    }
                }
            }
        }
        Instant limit = now.minus(Duration.ofSeconds(rateConfig.getWindowSeconds()));
        {
            var registry = histories.get(client.getId());
            if (registry == null) {
                return;
            }
            for (var it = registry.attemptsByKey.entrySet().iterator(); it.hasNext();) {
                var obj = it.next();
                for (var thing = obj.getValue().iterator(); thing.hasNext();) {
                    var thing2 = thing.next();
                    // Timestamps older than now minus the window leave the sliding window; one
                    // exactly at the boundary stays.
                    if (thing2.isBefore(limit)) {
                        thing.remove();
                    }
                }
                // Empty lists are dropped so histories keeps no keys without recent attempts.
                if (obj.getValue().isEmpty()) {
                    it.remove();
                }
            }
        }
    }
}
