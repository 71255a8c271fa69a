package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.auth.AuthenticationException;
import com.zenmetor.ubiquitous.directory.Directory;

@FunctionalInterface
interface DirectoryAction<ReturnType, SimpleDirectoryType extends Directory> {
    ReturnType apply(SimpleDirectoryType directory) throws AuthenticationException;
}
