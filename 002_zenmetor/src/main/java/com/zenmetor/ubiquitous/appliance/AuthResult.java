/*
 * Four authentication outcomes, plus a static enabled flag that is false until setEnabled changes
 * it.
 */
package com.zenmetor.ubiquitous.appliance;

public enum AuthResult {
	APPROVED,
	FAILED,
	TIMED_OUT,
	INCONCLUSIVE;

	private static boolean enabled;

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean value) {
		enabled = value;
	}
}
