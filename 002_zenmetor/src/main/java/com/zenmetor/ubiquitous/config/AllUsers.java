/*
 * User source written as an empty allUsers element that carries no data.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Collections;
import java.util.Set;

@XmlType(name = "allUsers")
@XmlRootElement(name = "allUsers")
@XmlAccessorType(XmlAccessType.NONE)
public final class AllUsers implements UserSource {

	@Override
	public Set<Directory> getUsers() {
		// Returns no directories, so withoutDirectory never finds a directory referenced through
		// this source.
		return Collections.emptySet();
	}

}
