/*
 * Kinds of LDAP authentication; DIRECT is its only constant.
 */
package com.zenmetor.ubiquitous.model;

public enum LdapAuthType {
	DIRECT
}
