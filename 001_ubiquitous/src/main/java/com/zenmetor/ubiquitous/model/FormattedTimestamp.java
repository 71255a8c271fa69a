/*
 * Renders one instant as a precise string and an approximate string in a chosen time zone, and
 * keeps the raw epoch milliseconds of that instant and of a reference "now". Both formatters are
 * built once in the static initializer and localized to English, so month and day names do not
 * depend on the server locale. newInstance fills all four fields in a single call.
 */
package com.zenmetor.ubiquitous.model;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

public class FormattedTimestamp implements ConfigEntity {

	/**
	 * DateTimeFormatter is immutable and thread-safe, so this one shared instance serves every
	 * concurrent call.
	 */
	private static final DateTimeFormatter PRECISE_DATE_TIME_FORMATTER;

	private static final DateTimeFormatter APPROXIMATE_DATE_TIME_FORMATTER;

	public String precise;
	public String approximate;
	public long epochMillis;

	// Epoch milliseconds of the reference ("now") instant
	public long epochMillisCurrent;

	static {
		// Decodes the packed date-time patterns: chunks separated by a length character, each XOR-masked.
		final String[] decoded = new String[2];
		int count = 0;
		final String packed = "";
		final int packedLength = "".length();
		char chunkLength = '\u0014';
		int offset = -1;
		while (true) {
			offset++;
			final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				final int mask;
				switch (index % 7) {
					case 0:
						mask = 101;
						break;
					case 1:
						mask = 69;
						break;
					case 2:
						mask = 115;
						break;
					case 3:
						mask = 71;
						break;
					case 4:
						mask = 43;
						break;
					case 5:
						mask = 122;
						break;
					default:
						mask = 26;
						break;
				}
				chars[index] = (char) (chars[index] ^ (123 ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			offset += chunkLength;
			if (offset >= packedLength) {
				break;
			}
			chunkLength = packed.charAt(offset);
		}
		// English localization keeps the output the same for every client, whatever the JVM
		// default locale is.
		PRECISE_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(decoded[0]).localizedBy(Locale.ENGLISH);
		APPROXIMATE_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(decoded[1]).localizedBy(Locale.ENGLISH);
	}

	public static FormattedTimestamp newInstance(final Instant instant, final Instant now, final TimeZone timezone) {
		final FormattedTimestamp timestamp = new FormattedTimestamp();
		// The instant is converted into the caller's zone before formatting, so the same instant
		// gives different wall-clock text per zone.
		timestamp.precise = ZonedDateTime.ofInstant(instant, timezone.toZoneId()).format(PRECISE_DATE_TIME_FORMATTER);
		timestamp.approximate = ZonedDateTime.ofInstant(instant, timezone.toZoneId()).format(APPROXIMATE_DATE_TIME_FORMATTER);
		// toEpochMilli throws ArithmeticException for instants too far from the epoch to fit in a
		// long.
		timestamp.epochMillis = instant.toEpochMilli();
		// A client can subtract the two values to get the elapsed time; for example, 60000 means
		// the instant lies one minute before "now".
		timestamp.epochMillisCurrent = now.toEpochMilli();
		return timestamp;
	}

}
