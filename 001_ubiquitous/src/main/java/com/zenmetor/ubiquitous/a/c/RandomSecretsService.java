/*
 * Holds a 32-byte session token secret, filled once from the injected ByteSink when the bean is
 * constructed and shared across the application scope. Callers always get a copy, so changing a
 * returned array leaves the stored secret unchanged.
 */
package com.zenmetor.ubiquitous.a.c;

import com.zenmetor.ubiquitous.ldap.ByteSink;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Objects;

/**
 * This implementation of {@link SecretsService} uses a randomly generated secret.
 */
@ApplicationScoped
public class RandomSecretsService implements SecretsService {
	private static final int SECRET_LENGTH = 32;

	private final byte[] secret = new byte[SECRET_LENGTH];

	@Inject
	public RandomSecretsService(final ByteSink randomSource) {
		Objects.requireNonNull(randomSource).write(secret);
	}

	@Override
	public byte[] getSessionTokenSecret() {
		return Arrays.copyOf(secret, secret.length);
	}
}
