/*
 * One handling step for an AuthRequest, given a context typed with the same result and
 * directory-user types.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.core.DirectoryUser;
import com.zenmetor.ubiquitous.auth.AuthenticationException;
import com.zenmetor.ubiquitous.auth.AuthRequest;

interface RadiusStep<ReturnType, SimpleDirectoryType extends DirectoryUser> {
    ReturnType handle(AuthRequest request, RadiusStepContext<ReturnType, SimpleDirectoryType> stepContext) throws AuthenticationException;
}
