/*
 * Four RADIUS authentication types: direct, challenge, interactive challenge and iframe.
 */
package com.zenmetor.ubiquitous.model;

public enum RadiusAuthType {
	DIRECT, CHALLENGE, CHALLENGE_INTERACTIVE, IFRAME
}
