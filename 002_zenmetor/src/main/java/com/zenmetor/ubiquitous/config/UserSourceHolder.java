/*
 * Wraps one user source so that JAXB picks its class from the child element name: allUsers,
 * staticUsers or groupMembership. The private constructor serves unmarshalling and leaves source
 * null until it is filled.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

final class UserSourceHolder {

	@XmlElements({
		@XmlElement(type = AllUsers.class, name = "allUsers"),
		@XmlElement(type = StaticUsers.class, name = "staticUsers"),
		@XmlElement(type = GroupMembership.class, name = "groupMembership")
	})
	private final UserSource source;

	private UserSourceHolder() {
		this(null);
	}

	public UserSourceHolder(final UserSource source) {
		this.source = source;
	}

	public UserSource getSource() {
		return this.source;
	}

}
