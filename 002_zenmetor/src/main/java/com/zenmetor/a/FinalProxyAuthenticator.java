/*
 * Answers every authentication request with the username and password given at construction,
 * turning the password into a fresh char array on each call.
 */
package com.zenmetor.a;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Objects;

class FinalProxyAuthenticator extends Authenticator {
    final String username;
    final String password;
	
	FinalProxyAuthenticator(LoginTCApplicationClient appClient, String username, String password) {
		this.username = username;
    	this.password = password;
    	// The application client is only checked for null and is never kept, so passing null
    	// throws NullPointerException.
    	Objects.requireNonNull(appClient);
	}

	@Override
    protected PasswordAuthentication getPasswordAuthentication() {
      	return new PasswordAuthentication(this.username, this.password.toCharArray());
    }	
}
