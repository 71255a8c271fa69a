/*
 * Always runs the action against the one ClientConfig it was given, with no fallback. Exceptions
 * from the action go straight to the caller.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.config.ClientConfig;

class GroupResolver<ReturnType> implements DirectoryStrategy<ReturnType, ClientConfig> {

    private final ClientConfig directory;

    GroupResolver(ClientConfig directory) {
        this.directory = directory;
    }

    @Override
    public ReturnType resolve(AuthRequest credentials, DirectoryAction<ReturnType, ClientConfig> action) throws AuthenticationException {
        return action.apply(directory);
    }
}
