/*
 * Five event kinds, from ATTEMPT to IP_ADDRESS_BLOCK.
 */
package com.zenmetor.ubiquitous.appliance;

public enum EventKind {
	ATTEMPT,
	LOGIN,
	PASSTHROUGH,
	FAILED,
	IP_ADDRESS_BLOCK
}
