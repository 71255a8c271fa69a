/*
 * Three authentication states: pending, approved or denied.
 */
package com.zenmetor.client;

public enum AuthenticationState {
	PENDING,
	APPROVED,
	DENIED
}
