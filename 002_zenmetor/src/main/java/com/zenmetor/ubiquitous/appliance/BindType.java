/*
 * Two bind kinds: PRIMARY_BIND and EXEMPT_USER_DN.
 */
package com.zenmetor.ubiquitous.appliance;

public enum BindType {
	PRIMARY_BIND,
	EXEMPT_USER_DN
}
