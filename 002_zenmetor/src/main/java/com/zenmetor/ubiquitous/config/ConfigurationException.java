package com.zenmetor.ubiquitous.config;

public final class ConfigurationException extends Exception {

	public ConfigurationException(String string, Throwable twb) {
		super(string, twb);
	}

	public ConfigurationException(Throwable twb) {
		super(twb);
	}
	
}
