/*
 * Keeps per-endpoint, per-username lockout state in memory for RADIUS endpoints that have a rate
 * limit configured. Failed attempts are recorded as timestamps in attempts, keyed by endpoint name
 * and then username. Once a user reaches the configured attempt count within the window, a Lease
 * lasting lockoutSeconds is put in entries and that user's timestamps are cleared. Expired leases
 * and timestamps older than the window are pruned lazily whenever a failure is recorded or leases
 * are listed. Configuration changes discard all state for endpoints that were removed or lost
 * their rate limit. Every public method is synchronized on the instance, because both maps are
 * plain HashMaps shared by all calls.
 */
package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.BaseEndpoint;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;
import com.zenmetor.ubiquitous.config.RateLimitConfig;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class InMemoryRateLimiter implements TokenStore, ConfigurationListener {

  /**
   * Holds failure timestamps per username, oldest first, because they are appended with addLast.
   */
  private record InstantHistory(Map<String, LinkedList<Instant>> history) {

    public InstantHistory() {
      this(new HashMap<>());
    }

  }

  /**
   * Holds the current lease per username for one endpoint.
   */
  private record EntryMap(Map<String, Lease> buckets) {

    public EntryMap() {
      this(new HashMap<>());
    }

  }

  /**
   * Provides every "now", so tests can control time through the TimeProvider.
   */
  private final TimeProvider clock;
  private final Map<String, EntryMap> entries;
  private final Map<String, InstantHistory> attempts;

  public InMemoryRateLimiter(final TimeProvider clock) {
    this.clock = clock;
    this.entries = new HashMap<>();
    this.attempts = new HashMap<>();
  }

  /**
   * Returns the user's lockout only while its expiresAt is strictly after now; a lease expiring
   * exactly now is removed and reported as absent.
   */
  @Override
  public synchronized Optional<Lease> findLease(final RadiusEndpoint endpoint, final String username) {
    final Instant now = this.clock.now();

    // An endpoint without a rate limit never reports a lease, even if stale entries still exist
    // for it.
    if (endpoint.getClient().getRateLimit().isEmpty() || !this.entries.containsKey(endpoint.getName())) {
      return Optional.empty();
    }

    final EntryMap map = this.entries.get(endpoint.getName());

    if (!map.buckets().containsKey(username)) {
      return Optional.empty();
    }

    final Lease entry = map.buckets().get(username);
    final Instant issuedAt = entry.expiresAt();

    if (issuedAt.isAfter(now)) {
      return Optional.of(entry);
    }

    // Drops the expired lease on read, so later calls need not wait for evictExpired.
    map.buckets().remove(username);

    return Optional.empty();
  }

  /**
   * Only updates an existing lease, replacing it with entry.withLastUsed(failures + 1); with no
   * endpoint map or no lease for the user, it does nothing and never creates one.
   */
  @Override
  public synchronized void storeLease(final RadiusEndpoint endpoint, final String username) {
    final EntryMap map = this.entries.get(endpoint.getName());

    if (map == null) {
      return;
    }

    final Lease entry = map.buckets().get(username);

    if (entry == null) {
      return;
    }

    final long count = entry.failures();
    final Lease next = entry.withLastUsed(count + 1);

    map.buckets().put(username, next);
  }

  /**
   * Records one failed attempt. Pruning comes first, so the attempt count covers only the current
   * window. Example with maxAttempts 3, windowSeconds 60 and lockoutSeconds 300: failures at t=0,
   * 10 and 20 reach size 3 at t=20 and lock the user until t=320. Failures at t=0, 70 and 80 never
   * lock, because at t=70 the cutoff 10 prunes t=0, leaving two entries.
   */
  @Override
  public synchronized void deleteLease(final RadiusEndpoint endpoint, final String username) {
    final Instant now = this.clock.now();

    evictExpired(endpoint, now);

    if (endpoint.getClient().getRateLimit().isEmpty()) {
      return;
    }

    // Attempts made while a lockout is active are not counted, so they neither extend the lockout
    // nor start a new history.
    if (findLease(endpoint, username).isPresent()) {
      return;
    }

    if (!this.attempts.containsKey(endpoint.getName())) {
      this.attempts.put(endpoint.getName(), new InstantHistory());
    }

    final RateLimitConfig config = endpoint.getClient().getRateLimit().get();
    final InstantHistory history = this.attempts.get(endpoint.getName());
    final Map<String, LinkedList<Instant>> map = history.history();

    if (!map.containsKey(username)) {
      map.put(username, new LinkedList<>());
    }

    final LinkedList<Instant> times = map.get(username);

    times.addLast(now);

    // Uses >=, so with maxAttempts 1 the first failure locks at once; a value of 0 or less locks
    // on every failure that is not already blocked.
    if (times.size() >= config.maxAttempts()) {
      final Instant until = now.plus(Duration.ofSeconds(config.lockoutSeconds()));
      final RetryPolicy policy = new RetryPolicy(config);

      if (!this.entries.containsKey(endpoint.getName())) {
        this.entries.put(endpoint.getName(), new EntryMap());
      }

      this.entries.get(endpoint.getName()).buckets().put(
          username,
          new Lease(
              username,
              until,
              policy,
              0));

      // Clearing the history means that after the lockout ends, the user needs maxAttempts fresh
      // failures to be locked again.
      history.history().remove(username);
    }
  }

  /**
   * Forgets the user's recorded failures but leaves any active lockout in place.
   */
  @Override
  public synchronized void refreshLease(final RadiusEndpoint client, final String username) {
    if (!this.attempts.containsKey(client.getName())) {
      return;
    }

    final InstantHistory history = this.attempts.get(client.getName());
    final Map<String, LinkedList<Instant>> map = history.history();

    map.remove(username);
  }

  /**
   * Lifts the user's lockout immediately but keeps any recorded failures.
   */
  @Override
  public synchronized void markLeaseUsed(final RadiusEndpoint client, final String username) {
    if (!this.entries.containsKey(client.getName())) {
      return;
    }

    final EntryMap map = this.entries.get(client.getName());

    map.buckets().remove(username);
  }

  @Override
  public synchronized Collection<Lease> listLeases(final RadiusEndpoint client) {
    evictExpired(client, this.clock.now());

    // getOrDefault with a new EntryMap yields an empty list for endpoints with no leases, without
    // adding a map entry.
    final EntryMap map = this.entries.getOrDefault(client.getName(), new EntryMap());

    // Returns a copy, so callers can iterate without holding the lock and cannot change the
    // internal map.
    return new ArrayList<>(map.buckets().values());
  }

  @Override
  public synchronized void onConfigurationChanged(final UbiquitousConfig config) {
    // Collectors.toMap throws IllegalStateException if two endpoints share a name.
    final Map<String, RadiusEndpoint> newClients = config.getRadiusEndpoints().stream()
        .collect(Collectors.toMap(BaseEndpoint::getName, Function.identity()));
    final Set<String> clientNames = newClients.keySet();

    for (final Iterator<Entry<String, EntryMap>> iter = this.entries.entrySet().iterator(); iter.hasNext();) {
      final Entry<String, EntryMap> item = iter.next();

      // State survives only for endpoints that still exist and still have a rate limit; the two
      // loops apply the same rule to leases and to attempt histories.
      if (clientNames.contains(item.getKey())
          && !newClients.get(item.getKey()).getClient().getRateLimit().isEmpty()) {
        continue;
      }

      iter.remove();
    }

    for (final Iterator<Entry<String, InstantHistory>> iter = this.attempts.entrySet().iterator(); iter.hasNext();) {
      final Entry<String, InstantHistory> item = iter.next();

      if (clientNames.contains(item.getKey())
          && !newClients.get(item.getKey()).getClient().getRateLimit().isEmpty()) {
        continue;
      }

      iter.remove();
    }
  }

  /**
   * Must run under the instance lock; it is only called from synchronized methods.
   */
  private void evictExpired(final RadiusEndpoint client, final Instant now) {
    // With no rate limit, all state for the endpoint is dropped instead of pruned.
    if (client.getClient().getRateLimit().isEmpty()) {
      this.entries.remove(client.getName());
      this.attempts.remove(client.getName());

      return;
    }

    final RateLimitConfig config = client.getClient().getRateLimit().get();
    final Instant instant;

    if (!this.entries.containsKey(client.getName())) {
      instant = now.minus(Duration.ofSeconds(config.windowSeconds()));

    } else {
      final EntryMap entries = this.entries.get(client.getName());

      for (final Iterator<Entry<String, Lease>> iter = entries.buckets().entrySet().iterator(); iter.hasNext();) {
        final Entry<String, Lease> item = iter.next();
        final Instant issuedAt = item.getValue().expiresAt();

        // Uses isBefore, so a lease expiring exactly now survives here, while findLease removes
        // it.
        if (issuedAt.isBefore(now)) {
          iter.remove();
        }
      }

      // Both branches compute the same cutoff, now minus windowSeconds, for pruning timestamps.
      instant = now.minus(Duration.ofSeconds(config.windowSeconds()));
    }

    if (!this.attempts.containsKey(client.getName())) {
      return;
    }

    final InstantHistory attempts = this.attempts.get(client.getName());

    for (final Iterator<Entry<String, LinkedList<Instant>>> iter = attempts.history().entrySet().iterator(); iter
        .hasNext();) {
      final Entry<String, LinkedList<Instant>> item = iter.next();

      for (final Iterator<Instant> iter2 = item.getValue().iterator(); iter2.hasNext();) {
        final Instant value = iter2.next();

        // Timestamps exactly at the cutoff are kept; only strictly older ones are removed.
        if (value.isBefore(instant)) {
          iter2.remove();
        }
      }

      final boolean isEmpty = item.getValue().isEmpty();

      // Users with no timestamps left are removed, but the endpoint's InstantHistory stays even
      // when it becomes empty.
      if (isEmpty) {
        iter.remove();
      }
    }
  }
}
