/*
 * Pairs a username with a count; getUser() returns the username component.
 */
package com.zenmetor.ubiquitous.appliance;

public record UserCount (String username, Long count) {
	public String getUser() { return username; }
	public Long getCount() { return count; }
}
