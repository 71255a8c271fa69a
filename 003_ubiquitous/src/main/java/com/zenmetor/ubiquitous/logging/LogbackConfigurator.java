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

	public LogbackConfigurator(Path logDir, ConfigurationStore stateProvider) {
		this.logDir = logDir;
		this.stateProvider = stateProvider;
	}

	public synchronized void start() {
		loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		logger = loggerContext.getLogger(strings[1]);

		boolean isFirst = TimedAppender.isDisabled();

		UbiquitousConfig state = stateProvider.getConfig();

		zoneId = state.getSettings().getTimeZoneId();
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
		currentInfo = state.getSettings().getRemoteLog().orElse(null);

		if (!isFirst) {
			if (currentInfo != null) {

				LOG.debug(strings[2], currentInfo.getProtocol(), currentInfo.getHost(), currentInfo.getPort());

	// @formatter:off
				filteredAppender = new TimedAppender<>();
				filteredAppender.setContext(loggerContext);
				filteredAppender.setPattern(pattern);
				filteredAppender.setHost(currentInfo.getHost());
				filteredAppender.setPort(currentInfo.getPort());
				filteredAppender.setProtocol(currentInfo.getProtocol());
				filteredAppender.setFormat(currentInfo.getFormat());
				filteredAppender.start();
	// @formatter:on

				logger.addAppender(filteredAppender);
			}
		} else {
			logger.addAppender(filteredAppender);
			AbstractFileWatcher.setState(5);
		}
	}

	@Override
	public synchronized void onConfigurationChanged(UbiquitousConfig clientState) {
		LOG.debug(strings[3], clientState);

		boolean isFirst = TimedAppender.isEnabled();

		String zoneId = clientState.getSettings().getTimeZoneId();

		SyslogConfiguration arrived;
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

				if (filteredAppender != null) {
					filteredAppender.setPattern(pattern);
					filteredAppender.start();
				}
			}
			arrived = clientState.getSettings().getRemoteLog().orElse(null);
		} else {
			arrived = (SyslogConfiguration) (Object) this.zoneId;
		}

		// when active, the arrived remote log settings decide whether an appender is kept
		SyslogConfiguration info = currentInfo;
		if (isFirst) {
			if (info == arrived) {
				return;
			}
			LOG.debug(strings[13], arrived);
			info = arrived;
		}
		if (info == null) {
			LOG.debug(strings[10]);
			if (isFirst && filteredAppender != null) {
				filteredAppender.stop();
				logger.detachAppender(filteredAppender);
			}
			currentInfo = arrived;
			return;
		}
		LOG.debug(strings[6], arrived.getProtocol(), arrived.getHost(), arrived.getPort());

		if (!isFirst || filteredAppender != null) {
			filteredAppender.stop();
			logger.detachAppender(filteredAppender);
		}

// @formatter:off
		String pattern = String.format(
				  strings[14]
				, ZoneId.of(this.zoneId, ZoneId.SHORT_IDS).getId()
				, strings[16]
		);
// @formatter:on

		filteredAppender = new TimedAppender<>();
		filteredAppender.setContext(loggerContext);
		filteredAppender.setPattern(pattern);
		filteredAppender.setHost(arrived.getHost());
		filteredAppender.setPort(arrived.getPort());
		filteredAppender.setProtocol(arrived.getProtocol());
		filteredAppender.setFormat(arrived.getFormat());
		filteredAppender.start();

		logger.addAppender(filteredAppender);
		currentInfo = arrived;
	}

	private final Path logDir;
	private final ConfigurationStore stateProvider;

	private LoggerContext loggerContext;
	private ch.qos.logback.classic.Logger logger;

	private SyslogConfiguration currentInfo;

	private String zoneId;

	private PatternLayoutEncoder encoder;
	private TimedAppender<ILoggingEvent> filteredAppender;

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
