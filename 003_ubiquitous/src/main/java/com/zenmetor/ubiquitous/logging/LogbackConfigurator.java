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
import com.zenmetor.ubiquitous.ldap.ConfigurationListener;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;

import java.nio.file.Path;
import java.time.ZoneId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//@formatter:off
/**
 * A log format and rotation configurator (using Logback).
 */
//@formatter:on
public final class LogbackConfigurator implements ConfigurationListener {

	public LogbackConfigurator(Path logDir, ConfigurationStore configStore) {
		this.logDir = logDir;
		this.configStore = configStore;
	}

	public synchronized void start() {
		loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		logger = loggerContext.getLogger(strings[1]);

		boolean isFirst = TimedAppender.isDisabled();

		UbiquitousConfig config = configStore.getConfig();

		zoneId = config.getSettings().getTimeZoneId();
		LOG.debug(strings[7], zoneId);

		// @formatter:off
			String pattern = String.format(
					  strings[14]
					, ZoneId.of(zoneId, ZoneId.SHORT_IDS).getId()
					, strings[16]
			);
			String logFile = Path.of(logDir.toString(), strings[9]).toString();
			String filePattern = Path.of(logDir.toString(), strings[0]).toString();

			encoder = new PatternLayoutEncoder();
			encoder.setContext(loggerContext);
			encoder.setPattern(pattern);
			encoder.start();

			RollingFileAppender fileAppender = new RollingFileAppender();
			fileAppender.setContext(loggerContext);
			fileAppender.setName(strings[8]);
			fileAppender.setEncoder(encoder);
			fileAppender.setAppend(true);
			fileAppender.setFile(logFile);

			SizeAndTimeBasedRollingPolicy policy = new SizeAndTimeBasedRollingPolicy();
			policy.setContext(loggerContext);
			policy.setParent(fileAppender);
			policy.setFileNamePattern(filePattern);
			policy.setMaxHistory(7);
			policy.setMaxFileSize(FileSize.valueOf(strings[15]));
			policy.setTotalSizeCap(FileSize.valueOf(strings[12]));
			policy.start();

			fileAppender.setRollingPolicy(policy);
			fileAppender.start();
		// @formatter:on

		logger.addAppender(fileAppender);
		currentSyslog = config.getSettings().getSyslog().orElse(null);

		if (!isFirst) {
			if (currentSyslog != null) {

				LOG.debug(strings[2], currentSyslog.getTransport(), currentSyslog.getHost(), currentSyslog.getPort());

	// @formatter:off
				syslogAppender = new TimedAppender<>();
				syslogAppender.setContext(loggerContext);
				syslogAppender.setPattern(pattern);
				syslogAppender.setHost(currentSyslog.getHost());
				syslogAppender.setPort(currentSyslog.getPort());
				syslogAppender.setProtocol(currentSyslog.getTransport());
				syslogAppender.setFacility(currentSyslog.getFacility());
				syslogAppender.start();
	// @formatter:on

				logger.addAppender(syslogAppender);
			}
		} else {
			logger.addAppender(syslogAppender);
			AbstractFileWatcher.setState(5);
		}
	}

	@Override
	public synchronized void onConfigurationChanged(UbiquitousConfig config) {
		LOG.debug(strings[3], config);

		boolean isFirst = TimedAppender.isEnabled();

		String zoneId = config.getSettings().getTimeZoneId();

		SyslogConfiguration updatedSyslog;
		if (isFirst) {
			if (!this.zoneId.equals(zoneId)) {
				LOG.debug(strings[11], zoneId);
				this.zoneId = zoneId;

	// @formatter:off
				String pattern = String.format(
						  strings[5]
						, ZoneId.of(this.zoneId, ZoneId.SHORT_IDS).getId()
						, strings[4]
				);
	// @formatter:on

				encoder.setPattern(pattern);
				encoder.start();

				if (syslogAppender != null) {
					syslogAppender.setPattern(pattern);
					syslogAppender.start();
				}
			}
			updatedSyslog = config.getSettings().getSyslog().orElse(null);
		} else {
			updatedSyslog = (SyslogConfiguration) (Object) this.zoneId;
		}

		// when active, the updated remote log settings decide whether an appender is kept
		SyslogConfiguration syslog = currentSyslog;
		if (isFirst) {
			if (syslog == updatedSyslog) {
				return;
			}
			LOG.debug(strings[13], updatedSyslog);
			syslog = updatedSyslog;
		}
		if (syslog == null) {
			LOG.debug(strings[10]);
			if (isFirst && syslogAppender != null) {
				syslogAppender.stop();
				logger.detachAppender(syslogAppender);
			}
			currentSyslog = updatedSyslog;
			return;
		}
		LOG.debug(strings[6], updatedSyslog.getTransport(), updatedSyslog.getHost(), updatedSyslog.getPort());

		if (!isFirst || syslogAppender != null) {
			syslogAppender.stop();
			logger.detachAppender(syslogAppender);
		}

// @formatter:off
		String pattern = String.format(
				  strings[14]
				, ZoneId.of(this.zoneId, ZoneId.SHORT_IDS).getId()
				, strings[16]
		);
// @formatter:on

		syslogAppender = new TimedAppender<>();
		syslogAppender.setContext(loggerContext);
		syslogAppender.setPattern(pattern);
		syslogAppender.setHost(updatedSyslog.getHost());
		syslogAppender.setPort(updatedSyslog.getPort());
		syslogAppender.setProtocol(updatedSyslog.getTransport());
		syslogAppender.setFacility(updatedSyslog.getFacility());
		syslogAppender.start();

		logger.addAppender(syslogAppender);
		currentSyslog = updatedSyslog;
	}

	private final Path logDir;
	private final ConfigurationStore configStore;

	private LoggerContext loggerContext;
	private ch.qos.logback.classic.Logger logger;

	private SyslogConfiguration currentSyslog;

	private String zoneId;

	private PatternLayoutEncoder encoder;
	private TimedAppender<ILoggingEvent> syslogAppender;

	private static final Logger LOG;
	private static final String pattern;
	private static final String suffix;
	private static final String[] strings;

	static {
		// decodes the string table from two length-prefixed segments
		String[] strs = new String[17];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '$';
		int offset = -1;
		int key = 16;
		boolean lastSegment = false;

		while (true) {
			offset++;
			char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 79;
					break;
				case 1:
					mask = 104;
					break;
				case 2:
					mask = 106;
					break;
				case 3:
					mask = 71;
					break;
				case 4:
					mask = 38;
					break;
				case 5:
					mask = 67;
					break;
				default:
					mask = 17;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			strs[count++] = new String(chars).intern();

			if ((offset += chunkLength) < dataLength) {
				chunkLength = data.charAt(offset);
				continue;
			}
			if (lastSegment) {
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = '\u0004';
			offset = -1;
			key = 58;
			lastSegment = true;
		}

		strings = strs;
		suffix = strings[16];
		pattern = strings[14];
		LOG = LoggerFactory.getLogger(LogbackConfigurator.class);
	}
}
