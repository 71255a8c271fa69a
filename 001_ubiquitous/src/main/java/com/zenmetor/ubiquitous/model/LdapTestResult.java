/*
 * Possible outcomes of an LDAP test: approved, failed, inconclusive, timed out.
 */
package com.zenmetor.ubiquitous.model;

public enum LdapTestResult {
	APPROVED, FAILED, INCONCLUSIVE, TIMED_OUT
}
