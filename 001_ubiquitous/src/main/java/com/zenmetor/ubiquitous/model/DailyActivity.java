/*
 * Holds one day's counts of attempts, logins, passthroughs, failures and IP address blocks under a
 * formatted day label. An instance can be filled field by field, through the full constructor, or
 * from a WindowStats record through `from`.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.appliance.WindowStats;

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
	 * The caller's formatter decides the day text, and the five counts are copied unchanged from
	 * the stats record.
	 */
	public static DailyActivity from(DateTimeFormatter formatter, WindowStats activity) {
		var dailyActivity = new DailyActivity();

		dailyActivity.day = formatter.format(activity.day().start());
		dailyActivity.attempts = activity.attempts();
		dailyActivity.logins = activity.logins();
		dailyActivity.passthroughs = activity.passthroughs();
		dailyActivity.failures = activity.failures();
		dailyActivity.ipAddressBlocks = activity.ipAddressBlocks();

		return dailyActivity;
	}

	/**
	 * Two instances are equal when the day text and all five counts match. A null day on this
	 * instance throws NullPointerException, while a null or foreign argument returns false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DailyActivity)) {
			return false;
		}

		var other = (DailyActivity) obj;
		return this.day.equals(other.day)
				&& this.attempts == other.attempts
				&& this.logins == other.logins
				&& this.passthroughs == other.passthroughs
				&& this.failures == other.failures
				&& this.ipAddressBlocks == other.ipAddressBlocks;
	}
}
