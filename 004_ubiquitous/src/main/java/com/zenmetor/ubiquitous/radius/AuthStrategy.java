package com.zenmetor.ubiquitous.radius;

import com.zenmetor.api.Session;
import com.zenmetor.ubiquitous.core.AuthRequest;
import com.zenmetor.ubiquitous.core.AuthResult;
import com.zenmetor.ubiquitous.core.AuthenticationException;

interface AuthStrategy {
    AuthResult authenticate(AuthRequest request, Session authenticator) throws AuthenticationException;
}
