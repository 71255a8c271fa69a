/*
 * A single method giving the set of directories for this attribute source.
 */
package com.zenmetor.ubiquitous.config;

import java.util.Set;

public interface AttributeSource {

	Set<Directory> getAttributeDirectories();

}
