package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.config.Directory;

/**
 * Chooses the directory configuration an action runs against for a request, and returns the
 * action's result.
 */
interface DirectoryStrategy<ReturnType, SimpleDirectoryType extends Directory> {
    ReturnType resolve(AuthRequest credentials, DirectoryAction<ReturnType, SimpleDirectoryType> action) throws AuthenticationException;
}
