/*
 * Takes TimeFilter instances one at a time for registration.
 */
package com.zenmetor.ubiquitous.ldap;

public interface FilterRegistry {

	public void addFilter(final TimeFilter policy);

}
