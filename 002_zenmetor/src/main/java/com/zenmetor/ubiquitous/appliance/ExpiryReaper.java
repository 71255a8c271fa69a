/*
 * Collects ExpiryPolicy items passed to enqueue and drops each one once its isExpired check
 * returns true. Every constructed instance schedules its own sweep on one shared background
 * scheduler, running every 10 seconds. A policy whose check throws is also dropped. Log messages
 * come from a string table built once when the class loads.
 */
package com.zenmetor.ubiquitous.appliance;

import java.time.Duration;
import java.time.Instant;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpiryReaper implements ItemListener {

	private static final String[] strings = decodeStrings();

	private static final Logger log = LoggerFactory.getLogger(ExpiryReaper.class);

	private static final Duration interval = Duration.ofSeconds(10);
	/**
	 * The executor is static, so every instance's sweep runs on the same scheduler, and its daemon
	 * threads do not keep the JVM running.
	 */
	private static final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(0, new BasicThreadFactory.Builder().namingPattern(strings[5]).daemon(true).build());
	/**
	 * A concurrent queue lets enqueue add items from other threads while a sweep runs. Its weakly
	 * consistent iterator allows remove during the loop without ConcurrentModificationException.
	 */
	private final Queue<ExpiryPolicy> pending = new ConcurrentLinkedQueue<>();

	@Override
	public void enqueue(final ExpiryPolicy expiry) {
		this.log.debug(strings[1], expiry);
		this.pending.add(expiry);
	}

	public ExpiryReaper() {
		final Runnable expiryJob = () -> {
			this.log.debug(strings[3]);
			try {
				for (final ExpiryPolicy policy : this.pending) {
					this.log.debug(strings[6], policy);
					try {
						if (policy.isExpired(Instant.now())) {
							this.log.debug(strings[4], policy);
							this.pending.remove(policy);
						}
					} catch (final Exception e) {
						// Removing a policy whose check failed keeps it from failing again on
						// every later sweep.
						this.log.warn(strings[2], e);
						this.pending.remove(policy);
					}
				}
			} catch (final Exception e) {
				// With scheduleAtFixedRate, an exception escaping the job would cancel all later
				// runs; catching here keeps the schedule alive.
				this.log.error(strings[0], e);
			}
		};
		// The first sweep starts 10000 ms after construction, then repeats at a fixed rate of
		// 10000 ms.
		executor.scheduleAtFixedRate(expiryJob, interval.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS);
	}

	// Decodes the string table from its length-prefixed encoded chunks.
	private static String[] decodeStrings() {
		final String[] decoded = new String[7];
		int count = 0;
		String blob = "";
		int limit = "".length();
		int chunkLength = ' ';
		int offset = -1;
		int key = 75;
		boolean lastBlob = false;
		while (true) {
			offset++;
			decoded[count++] = decode(blob.substring(offset, offset + chunkLength), key);
			offset += chunkLength;
			if (offset < limit) {
				chunkLength = blob.charAt(offset);
			} else if (lastBlob) {
				return decoded;
			} else {
				blob = "";
				limit = "".length();
				chunkLength = '\u001b';
				offset = -1;
				key = 23;
				lastBlob = true;
			}
		}
	}

	/**
	 * Each char is XORed with the key combined with one of seven masks picked by index mod 7, so
	 * index 9 uses the same mask as index 2. The result is interned.
	 */
	private static String decode(final String chunk, final int key) {
		final char[] chars = chunk.toCharArray();
		int index = 0;
		do {
			final int mask;
			switch (index % 7) {
			case 0:
				mask = 95;
				break;
			case 1:
				mask = 58;
				break;
			case 2:
				mask = 89;
				break;
			case 3:
				mask = 91;
				break;
			case 4:
				mask = 115;
				break;
			case 5:
				mask = 44;
				break;
			default:
				mask = 77;
				break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

}
