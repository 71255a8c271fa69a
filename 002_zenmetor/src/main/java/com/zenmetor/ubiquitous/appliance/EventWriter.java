/*
 * Background thread that takes reservations from a shared blocking queue and stores one Event for
 * each. Each Event gets an id from a UuidGenerator fed by the given random source, the
 * reservation's expiry, an event type from the target's protocol, and the target's address.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.crypto.UuidGenerator;
import com.zenmetor.ubiquitous.e.Event;
import com.zenmetor.ubiquitous.ldap.ByteSink;

import java.util.concurrent.BlockingQueue;

class EventWriter extends Thread {
	private final JpaEventStore repository;
	private final UuidGenerator ids;
	private final BlockingQueue<Reservation> queue;

	EventWriter(JpaEventStore repository, ByteSink random, BlockingQueue<Reservation> queue) {
		this.repository = repository;
		this.ids = new UuidGenerator(random);
		this.queue = queue;
	}

	@Override
	public void run() {
		try {
			while (true) {
				// take blocks until a reservation arrives. Only an interrupt leaves the loop, and
				// that ends the thread.
				write(queue.take());
			}
		} catch (InterruptedException e) {
			// AuditLog.stop()
		}
	}

	private void write(Reservation reservation) {
		var endpoint = reservation.target();
		// The store is opened and closed around each write, with begin called first. A
		// RuntimeException is logged with the reservation, and the thread goes on to the next one.
		try (var scope = repository) {
			scope.begin();
			repository.persist(new Event(ids.generate(), reservation.expiresAt(),
					AuditLog.toEventType(endpoint.protocol()), endpoint.address()));
		} catch (RuntimeException e) {
			AuditLog.LOG.warn("Event not stored: {}", reservation, e);
		}
	}
}
