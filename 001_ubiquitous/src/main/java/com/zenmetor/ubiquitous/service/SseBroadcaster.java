package com.zenmetor.ubiquitous.service;

import com.zenmetor.ubiquitous.ldap.Verifier;

import jakarta.annotation.PreDestroy;
import jakarta.enterprise.context.ApplicationScoped;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The log files followed as server-sent events; their streams are closed when the application stops.
 */
@ApplicationScoped
public class SseBroadcaster {

	private final Queue<Verifier> listeners = new ConcurrentLinkedQueue<>();

	public void register(final Verifier listener) {
		listeners.removeIf(Verifier::isDone);
		listeners.add(listener);
	}

	@PreDestroy
	void closeAll() {
		listeners.forEach(Verifier::stop);
	}
}
