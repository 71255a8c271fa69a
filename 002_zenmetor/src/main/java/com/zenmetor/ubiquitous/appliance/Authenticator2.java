/*
 * Checks a request's credentials for a user and domain, yielding an AuthResult.
 */
package com.zenmetor.ubiquitous.appliance;

public interface Authenticator2 {
	AuthResult authenticate(AuthRequest request, String user, String domain) throws AuthenticationException;
}
