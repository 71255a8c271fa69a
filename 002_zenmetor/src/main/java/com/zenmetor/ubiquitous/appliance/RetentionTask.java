/*
 * Purges events older than AuditLog.RETENTION each time it runs, and AuditLog schedules it hourly.
 * One run opens a repository scope, deletes before the cutoff, then rolls back any transaction the
 * delete left active, and logs failures instead of throwing.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.ldap.TimeProvider;

class RetentionTask implements Runnable {
	private final TimeProvider clock;
	private final JpaEventStore repository;
	private static final String[] STRINGS;

	// Decodes the string table used by the log calls below.
	static {
		String[] decoded = new String[4];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u001a';
		int position = -1;
		int key = 10;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask = switch (index % 7) {
					case 0 -> 11;
					case 1 -> 119;
					case 2 -> 20;
					case 3 -> 69;
					case 4 -> 9;
					case 5 -> 58;
					default -> 73;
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
			chunkLength = '\u0014';
			position = -1;
			key = 53;
			lastPart = true;
		}
		STRINGS = decoded;
	}

	RetentionTask(TimeProvider clock, JpaEventStore repository) {
		this.clock = clock;
		this.repository = repository;
	}

	@Override
	public void run() {
        AuditLog.LOG.debug(STRINGS[3]);
		// Example: with now at noon on day 40 and a 32-day retention, the cutoff is noon on day 8.
		var cutoff = clock.now().minus(AuditLog.RETENTION);
		try (var scope = repository) {
			scope.begin();
            AuditLog.LOG.trace(STRINGS[1], cutoff);
			try {
				repository.deleteOlderThan(cutoff);
			} finally {
				// Runs even when the delete throws: a transaction still active here was not
				// committed, so it is rolled back rather than left open, and the null and isOpen
				// checks keep this step from failing on a closed scope.
				var manager = repository.currentEntityManager();
				if (manager != null && manager.isOpen() && manager.getTransaction().isActive()) {
					manager.getTransaction().rollback();
				}
			}
            AuditLog.LOG.trace(STRINGS[2]);
		} catch (Exception e) {
            AuditLog.LOG.error(STRINGS[0], e);
		}
	}
}
