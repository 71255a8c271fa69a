package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.service.RandomSource;

import java.security.SecureRandom;
import java.util.Random;

final class SecureRandomSource implements RandomSource {
	Random random = new SecureRandom();
	@Override
	public void fillBytes(byte[] bytes) {
		random.nextBytes(bytes);
	}
}
