/*
 * Builds an activity report from appliance statistics. `from` creates one date formatter for the
 * requested time zone and reuses it to turn each WindowStats into a DailyActivity, then maps each
 * of the five Tally lists into a TopEntry list. The formatter's pattern is a static constant
 * decoded once when the class loads.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.appliance.WindowStats;
import com.zenmetor.ubiquitous.appliance.Tally;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.TimeZone;

public class ActivitySummary implements ConfigEntity {
	public List<DailyActivity> dailyActivities;
	public List<TopEntry> topAttempts;
	public List<TopEntry> topLogins;
	public List<TopEntry> topPassthrough;
	public List<TopEntry> topFailures;
	public List<TopEntry> topIpAddressBlocks;

	/**
	 * Each output list keeps the order of its input list because every element is mapped one to
	 * one, and a null list argument throws before any summary is returned.
	 */
	public static ActivitySummary from(TimeZone timezone, List<WindowStats> activities, List<Tally> topAttempts, List<Tally> topLoginIdentities, List<Tally> topPassthroughIdentities, List<Tally> topFailureIdentities, List<Tally> topIpAddressBlocks) {
		var formatter = DateTimeFormatter.ofPattern(dateFormatPattern).withZone(timezone.toZoneId());
		var summary = new ActivitySummary();

		// Each day label is the window's start instant rendered in the given zone, so the same
		// window can get a different day label under a different time zone.
		summary.dailyActivities = activities.stream().map(a -> DailyActivity.from(formatter, a)).toList();
		// Stream.toList returns unmodifiable lists, so later code cannot add to or remove from
		// these lists in place.
		summary.topAttempts = topAttempts.stream().map(TopEntry::from).toList();
		summary.topLogins = topLoginIdentities.stream().map(TopEntry::from).toList();
		summary.topPassthrough = topPassthroughIdentities.stream().map(TopEntry::from).toList();
		summary.topFailures = topFailureIdentities.stream().map(TopEntry::from).toList();
		summary.topIpAddressBlocks = topIpAddressBlocks.stream().map(TopEntry::from).toList();

		return summary;
	}

	private static final String dateFormatPattern;

	// the pattern is stored encoded and decoded when the class is loaded
	static {
		char[] chars = "".toCharArray();
		int i = 0;
		do {
			int mask = switch (i % 7) {
			case 0 -> 57;
			case 1 -> 35;
			case 2 -> 42;
			case 3 -> 71;
			case 4 -> 100;
			case 5 -> 44;
			default -> 106;
			};
			// The mask cycles through seven values by position, so position 7 reuses the
			// position-0 mask of 57, and XOR undoes itself when applied again.
			chars[i] = (char) (chars[i] ^ (24 ^ mask));
			i++;
		} while (i < chars.length);
		dateFormatPattern = new String(chars).intern();
	}
}
