/*
 * Runs an action against the primary directory of a fallback pair. On AuthenticationException it
 * logs and tries the backup once, and an exception from the backup reaches the caller. Other
 * exceptions are not caught.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.config.FallbackDirectoryRef2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultResolver<ReturnType> implements DirectoryStrategy<ReturnType, ClientConfig> {

    private static final Logger log = LoggerFactory.getLogger(DefaultResolver.class);

    private final FallbackDirectoryRef2 directory;

    DefaultResolver(FallbackDirectoryRef2 directory) {
        this.directory = directory;
    }

    @Override
    public ReturnType resolve(AuthRequest credentials, DirectoryAction<ReturnType, ClientConfig> action) throws AuthenticationException {
        try {
            return action.apply(directory.getPrimary());
        } catch (AuthenticationException e) {
            // The exception is the extra last argument, so SLF4J logs it with its stack trace.
            log.error("{} failed, trying {}", directory.getPrimary().getName(), directory.getBackup().getName(), e);

            return action.apply(directory.getBackup());
        }
    }
}
