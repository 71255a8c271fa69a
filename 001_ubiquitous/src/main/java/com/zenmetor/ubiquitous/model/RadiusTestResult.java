/*
 * Possible outcomes of a RADIUS test: approved, failed, inconclusive, timed out.
 */
package com.zenmetor.ubiquitous.model;

public enum RadiusTestResult {
	APPROVED, FAILED, INCONCLUSIVE, TIMED_OUT
}
