/*
 * Turns raw activity statistics into a report model with public fields for the API. Each per-day
 * count becomes a DailyActivity row whose day is rendered as text in a caller-supplied time zone.
 * Five ranked lists of counted entries become lists of CountedValue. The static factory fills
 * every field, so callers only ever receive a fully populated report.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.statistics.CountedEntry;
import com.zenmetor.ubiquitous.statistics.DailyCounts;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.TimeZone;

public class ActivityReport implements ApiModel {
    /**
     * One row per element of the input daily counts, in the same order as the input.
     */
    public List<DailyActivity> dailyActivities;
    public List<CountedValue> topAttempts;
    public List<CountedValue> topLogins;
    public List<CountedValue> topPassthrough;
    public List<CountedValue> topFailures;
    public List<CountedValue> topIpAddressBlocks;

    private static final String datePattern;

    static {
        // Decodes the obfuscated literal character by character
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int key = switch (index % 7) {
                case 0 -> 35;
                case 1 -> 38;
                case 2 -> 127;
                case 3 -> 35;
                case 4 -> 67;
                case 5 -> 47;
                default -> 30;
            };
            chars[index] = (char) (chars[index] ^ (14 ^ key));
            index++;
        } while (index < chars.length);
        datePattern = new String(chars).intern();
    }

    public static ActivityReport from(TimeZone timeZone, List<DailyCounts> dailyCounts, List<CountedEntry> topAttempts,
            List<CountedEntry> topLogins, List<CountedEntry> topPassthrough, List<CountedEntry> topFailures,
            List<CountedEntry> topIpAddressBlocks) {
        // A single formatter is built per report and shared by every DailyActivity.from call, so
        // all days use one pattern and one zone. The zone is required because an Instant has no
        // date fields to format without one.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(datePattern).withZone(timeZone.toZoneId());
        ActivityReport report = new ActivityReport();
        report.dailyActivities = dailyCounts.stream().map(dailyCount -> DailyActivity.from(formatter, dailyCount)).toList();
        // Each ranked list is mapped element by element and keeps its input order. Stream.toList
        // returns an unmodifiable list, and a null input list throws NullPointerException.
        report.topAttempts = topAttempts.stream().map(CountedValue::from).toList();
        report.topLogins = topLogins.stream().map(CountedValue::from).toList();
        report.topPassthrough = topPassthrough.stream().map(CountedValue::from).toList();
        report.topFailures = topFailures.stream().map(CountedValue::from).toList();
        report.topIpAddressBlocks = topIpAddressBlocks.stream().map(CountedValue::from).toList();
        return report;
    }
}
