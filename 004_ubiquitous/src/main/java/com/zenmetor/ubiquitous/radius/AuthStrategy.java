/*
 * Declares one authentication step: checking an AuthRequest through a LoginTCApplicationClient,
 * returning an AuthResult or throwing AuthenticationException.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthResult;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;

interface AuthStrategy {
    AuthResult authenticate(AuthRequest request, LoginTCApplicationClient authenticator) throws AuthenticationException;
}
