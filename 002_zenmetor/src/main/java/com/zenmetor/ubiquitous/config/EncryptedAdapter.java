/*
 * ApiKeyAdapter variant that encrypts secret values with AES-GCM before they are written to XML.
 * marshal takes a fresh 12-byte IV from the injected ByteSink, encrypts, puts the IV in front and
 * Base64-encodes the result with the protected flag set. unmarshal reverses this, or passes the
 * text through when the flag is clear.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.ldap.ByteSink;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedAdapter extends ApiKeyAdapter {

	/**
	 * GCM nonce size; unmarshal uses the same length to split the IV from the ciphertext.
	 */
	private static final int IV_LENGTH = 12;

	private final ByteSink random;

	private final byte[] key;

	public EncryptedAdapter(final ByteSink random, final byte[] key) {
		this.random = random;
		// Cloned so that later changes to the caller's array do not alter the key.
		this.key = key.clone();
	}

	@Override
	public BinaryValue unmarshal(final ProtectedValue value) throws GeneralSecurityException {
		if (!value.isProtected()) {
			return new BinaryValue(value.getValue());
		}
		// The layout is the IV, then the ciphertext and 128-bit tag. For example, a 5-byte secret
		// gives 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
		final byte[] data = Base64.getDecoder().decode(value.getValue());
		final Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH));
		// doFinal also checks the GCM tag and throws on altered data or a wrong key.
		return new BinaryValue(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH));
	}

	@Override
	public ProtectedValue marshal(final BinaryValue value) throws GeneralSecurityException {
		if (value == null) {
			return null;
		}
		final byte[] iv = new byte[IV_LENGTH];
		random.write(iv);
		final byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.copyBytes());
		final byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
		return new ProtectedValue(Base64.getEncoder().encodeToString(data), true);
	}

	private Cipher cipher(final int mode, final byte[] iv) throws GeneralSecurityException {
		final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

}
