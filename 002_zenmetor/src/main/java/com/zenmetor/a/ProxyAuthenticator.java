/*
 * Returns the same stored username and password for every authentication request, copying the
 * password into a new char array each time.
 */
package com.zenmetor.a;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Objects;

class ProxyAuthenticator extends Authenticator {
    final String username;
    final String password;
	
	ProxyAuthenticator(ApiClient client, String username, String password) {
		this.username = username;
    	this.password = password;
    	// The client is checked for null only and is not stored.
    	Objects.requireNonNull(client);
	}

	@Override
    protected PasswordAuthentication getPasswordAuthentication() {
      	return new PasswordAuthentication(this.username, this.password.toCharArray());
    }	
}
