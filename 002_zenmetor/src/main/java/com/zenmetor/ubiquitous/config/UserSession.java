/*
 * Read-only view of two session settings: username normalization and the monitoring user.
 */
package com.zenmetor.ubiquitous.config;

public interface UserSession {
	boolean getNormalizeUsernames();

	String getMonitoringUser();
}
