/*
 * Names the two LDAP directory variants the code distinguishes: MSAD and GENERIC.
 */
package com.zenmetor.ubiquitous.model;

public enum LdapVariant {
	MSAD, GENERIC
}
