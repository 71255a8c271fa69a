/*
 * Checked exception for configuration failures that wraps a cause, with or without a message.
 */
package com.zenmetor.ubiquitous.config;

public final class ConfigurationException extends Exception {

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}
	
}
