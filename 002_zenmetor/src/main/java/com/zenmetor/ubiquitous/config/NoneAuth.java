/*
 * Attribute source that AuthConfig chooses for a none element.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.Set;

@XmlRootElement(name = "none")
@XmlAccessorType(XmlAccessType.NONE)
public final class NoneAuth implements AttributeSource {

	@Override
	public Set<Directory> getAttributeDirectories() {
		// Reports no attribute directories, as an empty immutable set rather than null.
		return Collections.emptySet();
	}

}
