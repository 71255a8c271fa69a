/*
 * Deletes stored events older than a retention window each time it runs. It takes a cutoff from
 * the injected clock and EventService.retention, opens a session bound to the current thread on
 * the repository, calls deleteBefore, and then closes that session. Any transaction still active
 * afterwards is rolled back, and failures are logged through EventService.log instead of being
 * thrown.
 */
package com.zenmetor.ubiquitous.ldap;

import jakarta.persistence.EntityManager;

import java.time.Instant;

/**
 * Runnable that deletes events older than the retention period.
 */
class EventPruneTask implements Runnable {
    private final TimeProvider clock;
    private final JpaEventRepository repository;
    private static final String[] strings;

    // Decodes the lookup strings used by this class.
    static {
        int[] masks = { 106, 36, 17, 51, 107, 61, 16 };
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int length = "".length();
        char size = '\u0014';
        int key = 127;
        boolean lastPart = false;
        int index = -1;
        while (true) {
            index++;
            char[] chars = data.substring(index, index + size).toCharArray();
            int pos = 0;
            do {
                chars[pos] = (char) (chars[pos] ^ (key ^ masks[pos % 7]));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            index += size;
            if (index < length) {
                size = data.charAt(index);
            } else if (lastPart) {
                break;
            } else {
                data = "";
                length = "".length();
                size = '\u001a';
                key = 117;
                lastPart = true;
                index = -1;
            }
        }
        strings = decoded;
    }

    EventPruneTask(TimeProvider clock, JpaEventRepository repository) {
        this.clock = clock;
        this.repository = repository;
    }

    @Override
    public void run() {
        EventService.log.debug(strings[1]);
        // The cutoff is now minus retention; with now at noon and a seven-day retention, events
        // before noon seven days earlier are removed.
        Instant witdown = clock.now().minus(EventService.retention);
        // Try-with-resources calls close, which closes and unbinds this thread's EntityManager, so
        // the session opened below is released even when deletion fails.
        try (JpaEventRepository db = repository) {
            db.openSession();
            EventService.log.trace(strings[3], witdown);

            try {
                db.deleteBefore(witdown);
            } finally {
                EntityManager em = db.currentSession();
                // Rolls back a transaction that is still active after deleteBefore, so the session
                // is not closed mid-transaction.
                if (em != null && em.isOpen() && em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
            }

            EventService.log.trace(strings[0]);

        } catch (Exception e) {
            EventService.log.error(strings[2], e);
        }
    }

}
