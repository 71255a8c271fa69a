/*
 * Hands the JDK one fixed username and password whenever this Authenticator is asked for
 * credentials, whatever host, scheme or prompt asks.
 */
package com.zenmetor.client;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class ClientProxyAuthenticator extends Authenticator {

	final String username;
	final String password;

	ClientProxyAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// A new char array is built from the stored password on each request.
		return new PasswordAuthentication(username, password.toCharArray());
	}

}
