/*
 * Stateless bind method bound to an empty anonymous XML element.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "anonymous")
@XmlRootElement(name = "anonymous")
@XmlAccessorType(XmlAccessType.NONE)
public final class AnonymousPrincipal implements BindMethod {

	@Override
	public boolean equals(final Object obj) {
		// Any two AnonymousPrincipal objects are equal, since the type has no state; null and
		// other types fail the instanceof test and are unequal.
		if (obj == this) {
			return true;
		} else if (!(obj instanceof AnonymousPrincipal)) {
			return false;
		} else {
			return true;
		}
	}

}
