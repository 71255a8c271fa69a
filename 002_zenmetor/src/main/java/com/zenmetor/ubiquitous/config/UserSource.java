/*
 * Reports the set of directories behind an endpoint's users; withoutDirectory checks these sets
 * before it removes a directory.
 */
package com.zenmetor.ubiquitous.config;

import java.util.Set;

public interface UserSource {

	Set<Directory> getUsers();

}
