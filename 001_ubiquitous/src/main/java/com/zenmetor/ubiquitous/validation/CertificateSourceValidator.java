package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.constraint.ValidCertificateSource;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.model.TlsTransport;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Set;

public class CertificateSourceValidator implements ConstraintValidator<ValidCertificateSource, TlsTransport> {
	
	private static final String[] messages;
	static {
		// Decodes the obfuscated string table
		String[] decoded = new String[6];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char segmentLength = '#';
		int position = -1;
		int seed = 67;
		boolean lastSource = false;
		while (true) {
			position++;
			char[] chars = source.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
				case 0: {
					key = 41;
					break;
				}
				case 1: {
					key = 38;
					break;
				}
				case 2: {
					key = 10;
					break;
				}
				case 3: {
					key = 102;
					break;
				}
				case 4: {
					key = 68;
					break;
				}
				case 5: {
					key = 36;
					break;
				}
				default: {
					key = 37;
					break;
				}
				}
				chars[index] = (char)(chars[index] ^ (seed ^ key));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < sourceLength) {
				segmentLength = source.charAt(position);
				continue;
			}
			if (lastSource) {
				break;
			}
			source = "";
			sourceLength = "".length();
			segmentLength = '\u000e';
			position = -1;
			seed = 20;
			lastSource = true;
		}
		messages = decoded;
	}
	
	@Override
	public boolean isValid(TlsTransport value, ConstraintValidatorContext context) {
		final Result[] guard = ConstraintValidatorRunner.getGuard();
		boolean b5 = false;
		boolean b3 = value.clientCertificates.isEmpty();
		if (guard != null) {
			if (b3) {
				Set.of(messages[1], messages[5]).forEach(str -> {
					context.disableDefaultConstraintViolation();
					context.buildConstraintViolationWithTemplate(messages[0]).addPropertyNode(str).addConstraintViolation();
				});
				b5 = true;
			}
			b3 = value.caUseSystemCertificates;
		}
		if (guard != null) {
			if (!b3) {
				b3 = value.caCertificates.isEmpty();
				if (b3) {
					Set.of(messages[3], messages[4]).forEach(str -> {
						context.disableDefaultConstraintViolation();
						context.buildConstraintViolationWithTemplate(messages[2]).addPropertyNode(str).addConstraintViolation();
					});
					b5 = true;
				}
				b3 = b5;
			} else {
				b3 = b5;
			}
		}
		if (guard != null) {
			b3 = !b3;
		}
		return b3;
	}
}
