package com.zenmetor.ubiquitous.setup;

import com.zenmetor.ubiquitous.ldap.Verifier;

import jakarta.ws.rs.sse.Sse;
import jakarta.ws.rs.sse.SseEventSink;

import java.io.IOException;
import java.util.List;

/**
 * Sends the lines of a followed log file as server-sent events, one line an event, until the client goes away.
 */
class SseLogListener implements Verifier {

	private final SseEventSink eventSink;
	private final Sse sse;

	SseLogListener(final SseEventSink eventSink, final Sse sse) {
		this.eventSink = eventSink;
		this.sse = sse;
	}

	@Override
	public boolean onLines(final List<String> lines) {
		lines.forEach(this::onLine);
		return !isDone();
	}

	@Override
	public boolean onLine(final String line) {
		if (!eventSink.isClosed()) {
			eventSink.send(sse.newEvent(line)).whenComplete((result, e) -> {
				if (e != null) {
					close();
				}
			});
		}
		return !isDone();
	}

	@Override
	public void begin() {
		// the file was rotated: its new lines follow as they come
	}

	@Override
	public void stop() {
		close();
	}

	@Override
	public void onError(final Exception e) {
		LogResource.log.warn(e.getMessage(), e);
		close();
	}

	@Override
	public boolean isDone() {
		return eventSink.isClosed();
	}

	private void close() {
		try {
			eventSink.close();
		} catch (IOException e) {
			LogResource.log.debug(e.getMessage(), e);
		}
	}
}
