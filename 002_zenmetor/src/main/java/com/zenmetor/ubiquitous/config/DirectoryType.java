/*
 * Kinds of LDAP directory, which JAXB writes as the constant name.
 */
package com.zenmetor.ubiquitous.config;

public enum DirectoryType {
	GENERIC, MSAD
}
