/*
 * Callback that receives one chosen directory and returns a result, or fails with an
 * AuthenticationException.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.config.Directory;

@FunctionalInterface
interface DirectoryAction<ReturnType, SimpleDirectoryType extends Directory> {
    ReturnType apply(SimpleDirectoryType directory) throws AuthenticationException;
}
