/*
 * A Logback appender that formats each event with a PatternLayout built in start and sends it as a
 * syslog message over TCP or UDP. Because start reads pattern, the setters must be called before
 * start. The socket is opened on the first event and reused. After an I/O error it is dropped, so
 * the next event reconnects.
 */
package com.zenmetor.ubiquitous.logging;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.util.LevelToSyslogSeverity;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.net.SyslogAppenderBase;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class TimedAppender<E extends ILoggingEvent> extends AppenderBase<E> {

	/**
	 * Static, so one flag is shared by every instance. isActive and isEnabled both return it.
	 */
	private static volatile boolean active = true;

	private String pattern;
	private String host;
	private int port;
	private String protocol;
	private String facility;
	private PatternLayout layout;
	private DatagramSocket datagramSocket;
	private Socket socket;

	public static boolean isActive() {
		return active;
	}

	public static void setActive(boolean active) {
		TimedAppender.active = active;
	}

	public static boolean isEnabled() {
		return active;
	}

	public static boolean isDisabled() {
		return !active;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setFacility(String facility) {
		this.facility = facility;
	}

	@Override
	public void start() {
		PatternLayout patternLayout = new PatternLayout();
		patternLayout.setContext(getContext());
		patternLayout.setPattern(pattern);
		patternLayout.start();
		layout = patternLayout;
		super.start();
	}

	@Override
	public void stop() {
		// super.stop clears the started flag, so doAppend drops later events; close then releases
		// the sockets.
		super.stop();
		close();
	}

	@Override
	protected void append(E event) {
		// The Logback facility code plus the level's severity. For example, LOCAL0 gives 128 and
		// ERROR gives 3, so the message starts with <131>.
		int priority = SyslogAppenderBase.facilityStringToint(facility) + LevelToSyslogSeverity.convert(event);
		String text = layout.doLayout(event);
		try {
			// Any other protocol value, including null, sends over UDP.
			if ("TCP".equalsIgnoreCase(protocol)) {
				if (socket == null) {
					socket = new Socket(host, port);
				}
				// Trailing whitespace from the layout is stripped and one newline is added, so
				// each message ends with exactly one newline on the stream.
				byte[] message = ("<" + priority + ">" + text.stripTrailing() + "\n").getBytes(StandardCharsets.UTF_8);
				socket.getOutputStream().write(message);
			} else {
				if (datagramSocket == null) {
					datagramSocket = new DatagramSocket();
				}
				// One datagram per event, carrying the layout text unchanged.
				byte[] message = ("<" + priority + ">" + text).getBytes(StandardCharsets.UTF_8);
				datagramSocket.send(new DatagramPacket(message, message.length, new InetSocketAddress(host, port)));
			}
		} catch (IOException e) {
			addError("Cannot send to syslog at " + host + ":" + port, e);
			// The failed event is not resent; only later events use the new connection.
			close();
		}
	}

	private void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			addError("Cannot close the syslog connection", e);
		}
		// Cleared even when close fails, so the next TCP event opens a fresh socket.
		socket = null;
		if (datagramSocket != null) {
			datagramSocket.close();
		}
		datagramSocket = null;
	}
}
