package com.zenmetor.ubiquitous.config;

public interface UserSession {
	boolean getNormalizeUsernames();

	default boolean isDomainStripping() {
		return getNormalizeUsernames();
	}

	String getMonitoringUser();

	default String getBypassUser() {
		return getMonitoringUser();
	}
}
