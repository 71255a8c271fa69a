/*
 * Answers every JDK credential request with the single username and password given at
 * construction, without checking the requesting host or scheme.
 */
package com.zenmetor.client;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class FinalProxyAuthenticator extends Authenticator {

	final String username;
	final String password;

	FinalProxyAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// Each call copies the password into a fresh char array.
		return new PasswordAuthentication(username, password.toCharArray());
	}

}
