package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.auth.AuthenticationException;
import com.zenmetor.ubiquitous.auth.Credentials;
import com.zenmetor.ubiquitous.directory.DefaultDirectory;
import com.zenmetor.ubiquitous.directory.Directory;
import com.zenmetor.ubiquitous.directory.FallbackDirectory;
import com.zenmetor.ubiquitous.directory.GroupDirectory;
import com.zenmetor.ubiquitous.directory.MappedDirectory;
import com.zenmetor.ubiquitous.directory.SimpleDirectory;

final class DirectoryResolver<ReturnType, SimpleDirectoryType extends Directory> {

    private final DirectoryStrategy<ReturnType, SimpleDirectoryType> resolver;

    private DirectoryResolver(DirectoryStrategy<ReturnType, SimpleDirectoryType> resolver) {
        this.resolver = resolver;
    }

    @SuppressWarnings("unchecked")
    static <ReturnType, SimpleDirectoryType extends Directory>
            DirectoryResolver<ReturnType, SimpleDirectoryType> of(Directory directory) {

        DirectoryStrategy<ReturnType, SimpleDirectoryType> resolver = switch (directory) {
            case SimpleDirectory d -> (DirectoryStrategy<ReturnType, SimpleDirectoryType>) new SingleResolver<ReturnType>(d);
            case FallbackDirectory d -> (DirectoryStrategy<ReturnType, SimpleDirectoryType>) new FallbackResolver<ReturnType>(d);
            case MappedDirectory d -> (DirectoryStrategy<ReturnType, SimpleDirectoryType>) new MappedResolver<ReturnType>(d);
            case GroupDirectory d -> (DirectoryStrategy<ReturnType, SimpleDirectoryType>) new GroupResolver<ReturnType>(d);
            case DefaultDirectory d -> (DirectoryStrategy<ReturnType, SimpleDirectoryType>) new DefaultResolver<ReturnType>(d);
        };

        return new DirectoryResolver<ReturnType, SimpleDirectoryType>(resolver);
    }

    ReturnType resolve(Credentials credentials, DirectoryAction<ReturnType, SimpleDirectoryType> action) throws AuthenticationException {
        return resolver.resolve(credentials, action);
    }
}
