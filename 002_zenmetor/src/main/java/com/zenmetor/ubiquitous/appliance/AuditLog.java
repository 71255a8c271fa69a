/*
 * Records endpoint events asynchronously and answers count and per-user queries over stored
 * events. record only stamps each endpoint with the clock time and offers it to a bounded
 * in-memory queue. An EventWriter thread created in start drains that queue using the repository
 * and the random source. start also schedules RetentionTask hourly on a daemon executor to purge
 * old events, while the query methods run against the repository on the caller's thread. Records
 * offered before start wait in the queue until the writer exists, and after stop the instance
 * cannot be started again.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.e.Event;
import com.zenmetor.ubiquitous.ldap.ByteSink;
import com.zenmetor.ubiquitous.ldap.TimeProvider;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuditLog implements EventService {
	private static final int MAX_BACKLOG = 1000000;
	static final Logger LOG = LoggerFactory.getLogger(AuditLog.class);
	/**
	 * Age limit shared with RetentionTask: each cleanup run deletes events older than now minus 32
	 * days.
	 */
	static final Duration RETENTION = Duration.ofDays(32);
	private static final Duration CLEANUP_INTERVAL = Duration.ofMinutes(60);
	private final TimeProvider clock;
	private final ByteSink random;
	private final JpaEventStore repository;
	/**
	 * started and stopped are read and written only inside the synchronized start and stop, which
	 * keeps the lifecycle one-way: new, started, stopped.
	 */
	private boolean started = false;
	private boolean stopped = false;
	private ScheduledExecutorService cleanupExecutor;
	private EventWriter writer;
	private static final int QUEUE_CAPACITY = 4096;
	/**
	 * Bounded hand-off between callers of record and the writer thread; once 4096 reservations are
	 * pending, further records are dropped instead of blocking the caller.
	 */
	private final BlockingQueue<Reservation> queue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
	private static final String[] STRINGS;

	// Decodes the string table used by the log calls below.
	static {
		String[] decoded = new String[4];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u001b';
		int position = -1;
		int key = 127;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask = switch (index % 7) {
					case 0 -> 91;
					case 1 -> 27;
					case 2 -> 53;
					case 3 -> 58;
					case 4 -> 120;
					case 5 -> 91;
					default -> 122;
				};
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = '2';
			position = -1;
			key = 75;
			lastPart = true;
		}
		STRINGS = decoded;
	}

	public AuditLog(TimeProvider clock, ByteSink random, JpaEventStore repository) {
		this.clock = Objects.requireNonNull(clock);
		this.random = Objects.requireNonNull(random);
		this.repository = Objects.requireNonNull(repository);
	}

	/**
	 * Maps each EventKind one-to-one onto the stored Event.Type; because this switch expression
	 * has no default, adding an EventKind constant stops compilation until a case is added here.
	 */
	static Event.Type toEventType(EventKind kind) {
		return switch (kind) {
			case ATTEMPT -> Event.Type.ATTEMPT;
			case LOGIN -> Event.Type.LOGIN;
			case PASSTHROUGH -> Event.Type.PASSTHROUGH;
			case FAILED -> Event.Type.FAILED;
			case IP_ADDRESS_BLOCK -> Event.Type.IP_ADDRESS_BLOCK;
		};
	}

	@Override
	public void record(Endpoint endpoint) {
		Objects.requireNonNull(endpoint);
		Instant timestamp = clock.now();
		var reservation = new Reservation(endpoint, timestamp);
		// offer returns false at once when the queue is full, so record never waits for the
		// writer; the dropped reservation is only logged at debug level.
		boolean accepted = queue.offer(reservation);
		if (!accepted) {
			LOG.debug(STRINGS[2], reservation);
		}
	}

	@Override
	public List<WindowStats> countByType(List<TimeRange> ranges) {
		Objects.requireNonNull(ranges);
		// Each range gets its own count query inside one repository scope; any failure, including
		// Collectors.toMap throwing IllegalStateException on a duplicate type row, is logged and
		// yields an empty list rather than partial results.
		try (var scope = repository) {
			scope.begin();
			return ranges.stream().map(range -> {
				var types = repository.findCounts(range.getStart(), range.getEnd());
				var counts = types.stream().collect(Collectors.toMap(EventCount::getType, EventCount::getCount));
				// Types absent from the query result count as zero: a range with rows ATTEMPT=3
				// and LOGIN=2 gives WindowStats(range, 3, 2, 0, 0, 0).
				var attempts = counts.getOrDefault(Event.Type.ATTEMPT, 0L);
				var logins = counts.getOrDefault(Event.Type.LOGIN, 0L);
				var passthroughs = counts.getOrDefault(Event.Type.PASSTHROUGH, 0L);
				var failures = counts.getOrDefault(Event.Type.FAILED, 0L);
				var ipBlocks = counts.getOrDefault(Event.Type.IP_ADDRESS_BLOCK, 0L);
				return new WindowStats(range, attempts, logins, passthroughs, failures, ipBlocks);
			}).toList();
		} catch (Exception e) {
			LOG.warn(STRINGS[3], e);
			return List.of();
		}
	}

	@Override
	public List<Tally> findEvents(TimeRange range, EventKind kind, int count) {
		Objects.requireNonNull(range);
		Objects.requireNonNull(kind);
		try (var scope = repository) {
			scope.begin();
			// count is handed to the repository as its limit, and each returned row becomes a
			// Tally of user and count; a failure gives an empty list.
			var tally = repository.findEvents(toEventType(kind), range.getStart(), range.getEnd(), count);
			return tally.stream().map(r -> new Tally(r.getUser(), r.getCount())).toList();
		} catch (Exception e) {
			LOG.warn(STRINGS[1], e);
			return List.of();
		}
	}

	public synchronized void start() {
		if (started || stopped) {
			return;
		}
		// Core pool size 0 with daemon threads from the factory, so the cleanup thread never keeps
		// the JVM alive.
		cleanupExecutor = new ScheduledThreadPoolExecutor(0,
				new BasicThreadFactory.Builder().namingPattern(STRINGS[0]).daemon(true).build());
		var task = new RetentionTask(clock, repository);
		// An initial delay of 0 runs the first cleanup immediately, then every 60 minutes.
		cleanupExecutor.scheduleAtFixedRate(task, 0, CLEANUP_INTERVAL.toMinutes(), TimeUnit.MINUTES);
		writer = new EventWriter(repository, random, queue);
		writer.setDaemon(true);
		writer.start();
		started = true;
	}

	public synchronized void stop() {
		if (!started || stopped) {
			return;
		}
		// shutdownNow cancels future cleanups and interrupts a running one; the writer is only
		// interrupted, not joined, so stop can return before it has exited.
		cleanupExecutor.shutdownNow();
		writer.interrupt();
		stopped = true;
	}
}
