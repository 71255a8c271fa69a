/*
 * Keeps a queue of TimeFilter objects and drops each one once it no longer accepts the current
 * time. Each constructor call schedules its own sweep on a single class-wide daemon executor,
 * first after ten seconds and then every ten seconds. addFilter only enqueues. The logger messages
 * and the thread naming pattern come from the strings table filled by the static initializer.
 */
package com.zenmetor.ubiquitous.ldap;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpiryTracker implements FilterRegistry {

    /**
     * Holds seven entries, and each index from 0 to 6 is read exactly once, by the logger calls or
     * the thread name pattern.
     */
    private static final String[] strings;
    static {
        String[] decoded = new String[7];
        int count = 0;
        // strings are stored XOR-encoded in two blocks of length-prefixed chunks
        String packed = "";
        int chunkLength = '\u001f';
        int key = 38;
        boolean lastBlock = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                case 0:
                    mask = 107;
                    break;
                case 1:
                    mask = 68;
                    break;
                case 2:
                    mask = 4;
                    break;
                case 3:
                    mask = 105;
                    break;
                case 4:
                    mask = 30;
                    break;
                case 5:
                    mask = 54;
                    break;
                default:
                    mask = 95;
                    break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
                k++;
            } while (k < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < packed.length()) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            chunkLength = '$';
            key = 115;
            pos = -1;
            lastBlock = true;
        }
        strings = decoded;
    }

    private static final Logger log = LoggerFactory.getLogger(ExpiryTracker.class);

    private static final Duration interval = Duration.ofSeconds(10);

    /**
     * The executor is static, so all trackers share its threads. The daemon flag keeps these
     * threads from holding the JVM open.
     */
    private static final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(0,
            new BasicThreadFactory.Builder()
                    .namingPattern(strings[2])
                    .daemon(true).build());

    private final Queue<TimeFilter> pending = new ConcurrentLinkedQueue<>();

    public ExpiryTracker() {
        executor.scheduleAtFixedRate(() -> {
            log.debug(strings[0]);
            try {
                Iterator<TimeFilter> iter = pending.iterator();
                while (iter.hasNext()) {
                    TimeFilter f = iter.next();
                    log.debug(strings[5], f);
                    try {
                        // A filter that rejects the current instant is treated as expired and
                        // removed. Removing while iterating is allowed because
                        // ConcurrentLinkedQueue iterators are weakly consistent and never throw
                        // ConcurrentModificationException.
                        if (!f.accepts(Instant.now())) {
                            log.debug(strings[1], f);
                            pending.remove(f);
                        }
                    } catch (Exception e) {
                        // A filter that throws is dropped as well, so it cannot log the same
                        // failure on every later sweep.
                        log.warn(strings[6], e);
                        pending.remove(f);
                    }
                }
            } catch (Exception e) {
                // This catch keeps the schedule alive, because an exception escaping a
                // scheduleAtFixedRate task suppresses all later runs.
                log.error(strings[4], e);
            }
        }, interval.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void addFilter(TimeFilter filter) {
        log.debug(strings[3], filter);
        // Duplicates are kept. The filter is first checked at the next sweep, up to ten seconds
        // later.
        pending.add(filter);
    }
}
