/*
 * Chooses a lookup strategy from the concrete kind of directory configuration and runs a caller's
 * action through it. The static factory matches the configuration once and stores the strategy.
 * resolve then only forwards the request and action, so one instance can serve many requests.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.FallbackDirectory;
import com.zenmetor.ubiquitous.config.FallbackDirectoryRef2;
import com.zenmetor.ubiquitous.config.LdapDirectory;
import com.zenmetor.ubiquitous.config.SwitchingDirectory;

final class DirectoryResolver<ReturnType, SimpleDirectoryType extends Directory> {

    private final DirectoryStrategy<ReturnType, SimpleDirectoryType> resolver;

    private DirectoryResolver(DirectoryStrategy<ReturnType, SimpleDirectoryType> resolver) {
        this.resolver = resolver;
    }

    @SuppressWarnings("unchecked")
    static <ReturnType, SimpleDirectoryType extends Directory>
            DirectoryResolver<ReturnType, SimpleDirectoryType> of(Directory directory) {

        // The switch has no default, so it compiles only while these cases cover every Directory
        // type the compiler knows of. A null directory throws NullPointerException here.
        DirectoryStrategy<ReturnType, SimpleDirectoryType> resolver = switch (directory) {
            // Each cast is unchecked, so the caller's chosen directory type is not verified. It
            // must match the directory type the strategy passes to the action.
            case LdapDirectory d -> (DirectoryStrategy<ReturnType, SimpleDirectoryType>) new SingleResolver<ReturnType>(d);
            case FallbackDirectory d -> (DirectoryStrategy<ReturnType, SimpleDirectoryType>) new FallbackResolver<ReturnType>(d);
            case SwitchingDirectory d -> (DirectoryStrategy<ReturnType, SimpleDirectoryType>) new MappedResolver<ReturnType>(d);
            case ClientConfig d -> (DirectoryStrategy<ReturnType, SimpleDirectoryType>) new GroupResolver<ReturnType>(d);
            case FallbackDirectoryRef2 d -> (DirectoryStrategy<ReturnType, SimpleDirectoryType>) new DefaultResolver<ReturnType>(d);
        };

        return new DirectoryResolver<ReturnType, SimpleDirectoryType>(resolver);
    }

    ReturnType resolve(AuthRequest credentials, DirectoryAction<ReturnType, SimpleDirectoryType> action) throws AuthenticationException {
        return resolver.resolve(credentials, action);
    }
}
