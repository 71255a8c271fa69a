/*
 * Fills each caller-supplied array in place with SecureRandom bytes, so write produces data rather
 * than consuming it.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.ldap.ByteSink;

import java.security.SecureRandom;
import java.util.Random;

final class SecureRandomSource implements ByteSink {
	Random random = new SecureRandom();
	@Override
	public void write(byte[] bytes) {
		random.nextBytes(bytes);
	}
}
