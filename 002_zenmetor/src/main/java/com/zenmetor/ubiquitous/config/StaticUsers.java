/*
 * Fixed list of user names, written as staticUsers with one user element each. getUsers returns an
 * empty set, so this source contributes no directories.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;
import java.util.Set;

@XmlRootElement(name = "staticUsers")
@XmlAccessorType(XmlAccessType.NONE)
public final class StaticUsers implements UserSource {

	@XmlElement(name = "user")
	private final List<String> usernames;

	private StaticUsers() {
		this.usernames = null;
	}

	public StaticUsers(final List<String> usernames) {
		// Copied into an immutable list; a null list or a null entry throws NullPointerException.
		this.usernames = List.copyOf(usernames);
	}

	public List<String> getUsernames() {
		return usernames;
	}

	@Override
	public Set<Directory> getUsers() {
		return Set.of();
	}

}
