package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.model.constraint.ValidTimeZone;
import com.zenmetor.ubiquitous.api.model.group.TimeZoneGroup;

import jakarta.validation.constraints.NotNull;

import java.time.Duration;
import java.time.Instant;
import java.util.TimeZone;

public class TimeZoneOption implements ConfigEntity {

	@NotNull(message = "Time zone is required", groups = TimeZoneGroup.class)
	@ValidTimeZone(message = "Unknown time zone", groups = TimeZoneGroup.class)
	@JsonProperty
	public String id;

	@JsonProperty
	public String name;

	@JsonCreator
	public TimeZoneOption(@JsonProperty("id") String id, @JsonProperty("name") String name) {
		this.id = id;
		this.name = name;
	}


	private static final String[] offsetFormats;

	static {
		// Decodes the packed format strings: chunks separated by a length character, each XOR-masked.
		final String[] decoded = new String[3];
		int count = 0;
		final String packed = "";
		final int packedLength = "".length();
		char chunkLength = '\u0004';
		int offset = -1;
		while (true) {
			offset++;
			final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				final int mask;
				switch (index % 7) {
					case 0:
						mask = 31;
						break;
					case 1:
						mask = 84;
						break;
					case 2:
						mask = 17;
						break;
					case 3:
						mask = 85;
						break;
					case 4:
						mask = 117;
						break;
					case 5:
						mask = 18;
						break;
					default:
						mask = 59;
						break;
				}
				chars[index] = (char) (chars[index] ^ (39 ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			offset += chunkLength;
			if (offset >= packedLength) {
				break;
			}
			chunkLength = packed.charAt(offset);
		}
		offsetFormats = decoded;
	}

	public static TimeZoneOption fromTimeZone(final TimeZone timezone, final Instant instant) {
		final Duration duration = Duration.ofMillis(timezone.getOffset(instant.toEpochMilli()));
		final String sign = duration.isNegative() ? "" : "";
		final String hours = String.format(offsetFormats[0], Math.abs(duration.toHoursPart()));
		final String minutes = String.format(offsetFormats[1], Math.abs(duration.toMinutesPart()));
		final String name = String.format(offsetFormats[2], sign, hours, minutes, timezone.getID());
		return new TimeZoneOption(timezone.getID(), name);
	}

}
