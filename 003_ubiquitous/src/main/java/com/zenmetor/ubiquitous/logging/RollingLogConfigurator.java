package com.zenmetor.ubiquitous.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import com.zenmetor.ubiquitous.AbstractFileWatcher;
import com.zenmetor.ubiquitous.config.SyslogConfiguration;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.ldap.ConfigurationListener;

import java.nio.file.Path;
import java.time.ZoneId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RollingLogConfigurator implements ConfigurationListener {
	private static final String[] MESSAGES;
	static {
		// the message table is stored XOR-encoded in two length-prefixed blocks
		String[] m = new String[17];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		int chunkLength = '\u0005';
		int offset = -1;
		boolean secondBlock = false;
		while (true) {
			offset++;
			char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
					case 0:
						key = 53;
					break;
					case 1:
						key = 21;
					break;
					case 2:
						key = 115;
					break;
					case 3:
						key = 78;
					break;
					case 4:
						key = 25;
					break;
					case 5:
						key = 50;
					break;
					default:
						key = 51;
					break;
				}
				chars[index] = (char) (chars[index] ^ (90 ^ key));
				index++;
			} while (index < chars.length);
			m[count++] = new String(chars).intern();
			if ((offset += chunkLength) < dataLength) {
				chunkLength = data.charAt(offset);
				continue;
			}
			if (secondBlock) {
				break;
			}
			secondBlock = true;
			data = "";
			dataLength = ""
					.length();
			chunkLength = '$';
			offset = -1;
		}
		MESSAGES = m;
	}
	private static final String PATTERN_HEAD = MESSAGES[2];
	private static final String PATTERN_TAIL = MESSAGES[10];
	private static final Logger LOGGER = LoggerFactory.getLogger(RollingLogConfigurator.class);
	private final Path directory;
	private final ConfigurationStore configStore;
	private LoggerContext loggerContext;
	private ch.qos.logback.classic.Logger rootLogger;
	private SyslogConfiguration currentSyslog;
	private String zoneId;
	private PatternLayoutEncoder encoder;
	private TimedAppender<ILoggingEvent> timedAppender;
	
	public RollingLogConfigurator(final Path directory, final ConfigurationStore configStore) {
		this.directory = directory;
		this.configStore = configStore;
	}
	
	public synchronized void start() {
		loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		rootLogger = loggerContext.getLogger(MESSAGES[13]);
		final UbiquitousConfig config = configStore.getConfig();
		zoneId = config.getSettings().getTimeZoneId();
		LOGGER.debug(MESSAGES[7], zoneId);
		final String pattern = String.format(MESSAGES[11], ZoneId.of(zoneId, ZoneId.SHORT_IDS).getId(), MESSAGES[8]);
		final boolean useTimedAppender = TimedAppender.isActive();
		final String fileName = Path.of(directory.toString(), MESSAGES[14]).toString();
		final String fileNamePattern = Path.of(directory.toString(), MESSAGES[15]).toString();
		encoder = new PatternLayoutEncoder();
		encoder.setContext(loggerContext);
		encoder.setPattern(pattern);
		encoder.start();
		final RollingFileAppender<ILoggingEvent> rollingAppender = new RollingFileAppender<>();
		rollingAppender.setContext(loggerContext);
		rollingAppender.setName(MESSAGES[9]);
		rollingAppender.setEncoder(encoder);
		rollingAppender.setAppend(true);
		rollingAppender.setFile(fileName);
		final SizeAndTimeBasedRollingPolicy<ILoggingEvent> timeBasedPolicy = new SizeAndTimeBasedRollingPolicy<>();
		timeBasedPolicy.setContext(loggerContext);
		timeBasedPolicy.setParent(rollingAppender);
		timeBasedPolicy.setFileNamePattern(fileNamePattern);
		timeBasedPolicy.setMaxHistory(7);
		timeBasedPolicy.setMaxFileSize(FileSize.valueOf(MESSAGES[6]));
		timeBasedPolicy.setTotalSizeCap(FileSize.valueOf(MESSAGES[0]));
		timeBasedPolicy.start();
		rollingAppender.setRollingPolicy(timeBasedPolicy);
		rollingAppender.start();
		rootLogger.addAppender(rollingAppender);
		currentSyslog = config.getSettings().getSyslog().orElse(null);
		if (useTimedAppender) {
			if (currentSyslog != null) {
				LOGGER.debug(MESSAGES[3], currentSyslog.getTransport(), currentSyslog.getHost(), currentSyslog.getPort());
				timedAppender = new TimedAppender<>();
				timedAppender.setContext(loggerContext);
				timedAppender.setPattern(pattern);
				timedAppender.setHost(currentSyslog.getHost());
				timedAppender.setPort(currentSyslog.getPort());
				timedAppender.setProtocol(currentSyslog.getTransport());
				timedAppender.setFacility(currentSyslog.getFacility());
				timedAppender.start();
				rootLogger.addAppender(timedAppender);
			}
		} else {
			rootLogger.addAppender(timedAppender);
		}
		if (AbstractFileWatcher.mode() == 0) {
			TimedAppender.setActive(!useTimedAppender);
		}
	}
	
	@Override
	public synchronized void onConfigurationChanged(final UbiquitousConfig config) {
		final boolean useTimedAppender = TimedAppender.isActive();
		LOGGER.debug(MESSAGES[5], config);
		final String updatedZoneId = config.getSettings().getTimeZoneId();
		// without the flag the stored zone id is taken as the syslog settings
		Object syslogCandidate = zoneId;
		if (useTimedAppender) {
			if (!zoneId.equals(updatedZoneId)) {
				LOGGER.debug(MESSAGES[1], updatedZoneId);
				zoneId = updatedZoneId;
				final String newPattern = String.format(PATTERN_HEAD, ZoneId.of(zoneId, ZoneId.SHORT_IDS).getId(), PATTERN_TAIL);
				encoder.setPattern(newPattern);
				encoder.start();
				if (timedAppender != null) {
					timedAppender.setPattern(newPattern);
					timedAppender.start();
				}
			}
			syslogCandidate = config.getSettings().getSyslog().orElse(null);
		}
		final SyslogConfiguration updatedSyslog = (SyslogConfiguration) syslogCandidate;
		SyslogConfiguration syslog = currentSyslog;
		if (useTimedAppender) {
			if (syslog == updatedSyslog) {
				return;
			}
			LOGGER.debug(MESSAGES[16], updatedSyslog);
			syslog = updatedSyslog;
		}
		if (syslog == null) {
			LOGGER.debug(MESSAGES[12]);
			if (useTimedAppender && timedAppender != null) {
				timedAppender.stop();
				rootLogger.detachAppender(timedAppender);
			}
			currentSyslog = updatedSyslog;
			return;
		}
		LOGGER.debug(MESSAGES[4], updatedSyslog.getTransport(), updatedSyslog.getHost(), updatedSyslog.getPort());
		if (useTimedAppender) {
			if (timedAppender != null) {
				timedAppender.stop();
				rootLogger.detachAppender(timedAppender);
			}
		} else {
			timedAppender.stop();
			rootLogger.detachAppender(timedAppender);
		}
		final String newPattern = String.format(MESSAGES[2], ZoneId.of(zoneId, ZoneId.SHORT_IDS).getId(), PATTERN_TAIL);
		timedAppender = new TimedAppender<>();
		timedAppender.setContext(loggerContext);
		timedAppender.setPattern(newPattern);
		timedAppender.setHost(updatedSyslog.getHost());
		timedAppender.setPort(updatedSyslog.getPort());
		timedAppender.setProtocol(updatedSyslog.getTransport());
		timedAppender.setFacility(updatedSyslog.getFacility());
		timedAppender.start();
		rootLogger.addAppender(timedAppender);
		currentSyslog = updatedSyslog;
	}
}
