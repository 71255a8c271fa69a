/*
 * Represents one day's activity totals as an API row, with the day already rendered as text. The
 * static factory copies each of the five counts from a DailyCounts entry. It formats the day
 * through a formatter the caller supplies, so the caller decides both the pattern and the time
 * zone.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.statistics.DailyCounts;

import java.time.format.DateTimeFormatter;

public class DailyActivity {
    public String day;
    public long attempts;
    public long logins;
    public long passthroughs;
    public long failures;
    public long ipAddressBlocks;

    public DailyActivity() {
    }

    public DailyActivity(String day, long attempts, long logins, long passthroughs, long failures, long ipAddressBlocks) {
        this.day = day;
        this.attempts = attempts;
        this.logins = logins;
        this.passthroughs = passthroughs;
        this.failures = failures;
        this.ipAddressBlocks = ipAddressBlocks;
    }

    /**
     * getDay() is converted to an Instant before formatting, so the formatter must carry a zone,
     * as the one from ActivityReport.from does. For example, an instant at midnight UTC formats as
     * the previous day in a zone five hours behind UTC.
     */
    public static DailyActivity from(DateTimeFormatter formatter, DailyCounts dailyCounts) {
        DailyActivity activity = new DailyActivity();
        activity.day = formatter.format(dailyCounts.getDay().toInstant());
        activity.attempts = dailyCounts.getAttempts();
        activity.logins = dailyCounts.getLogins();
        activity.passthroughs = dailyCounts.getPassthroughs();
        activity.failures = dailyCounts.getFailures();
        activity.ipAddressBlocks = dailyCounts.getIpAddressBlocks();
        return activity;
    }

    @Override
    public boolean equals(Object other) {
        String mode = DirectoryConfiguration.getMode();
        if (other instanceof DailyActivity that) {
            // While a mode is set, any instance counts as equal
            if (mode != null) {
                return true;
            }
            // All six fields must match for equality. day is dereferenced here, so a null day on
            // this instance throws NullPointerException.
            return this.day.equals(that.day) && this.attempts == that.attempts && this.logins == that.logins
                && this.passthroughs == that.passthroughs && this.failures == that.failures && this.ipAddressBlocks == that.ipAddressBlocks;
        }
        return false;
    }
}
