/*
 * Supplies fixed proxy credentials to the HTTP client that LoginTCClient builds, which registers
 * it only when a proxy host, username and password are all set.
 */
package com.zenmetor.a;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Objects;

class ClientProxyAuthenticator extends Authenticator {
    final String username;
    final String password;
	
	ClientProxyAuthenticator(LoginTCClient client, String username, String password) {
		this.username = username;
    	this.password = password;
    	// The client is only null-checked and never stored.
    	Objects.requireNonNull(client);
	}

	@Override
    protected PasswordAuthentication getPasswordAuthentication() {
      	return new PasswordAuthentication(this.username, this.password.toCharArray());
    }	
}
