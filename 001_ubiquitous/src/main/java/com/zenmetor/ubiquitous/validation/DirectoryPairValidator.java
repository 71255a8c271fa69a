/*
 * Validates a FallbackDirectory by resolving its primary and fallback ids through
 * UbiquitousConfig.findById. When ConstraintValidatorRunner.getGuard() returns non-null, the pair
 * fails if either id is unknown, if either directory is not a ClientConfig, or if both ids are
 * equal. When an existing Directory was supplied, a distinct pair must also belong to a
 * FallbackDirectoryRef2. Each failure drops the default violation and adds violations whose
 * templates and property node names come from the messages table.
 */
package com.zenmetor.ubiquitous.validation;

import com.zenmetor.ubiquitous.api.model.constraint.ValidDirectoryPair;
import com.zenmetor.ubiquitous.model.Result;
import com.zenmetor.ubiquitous.model.FallbackDirectory;
import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.config.FallbackDirectoryRef2;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class DirectoryPairValidator implements ConstraintValidator<ValidDirectoryPair, FallbackDirectory> {

	private final UbiquitousConfig configuration;
	/**
	 * Null when the one-argument constructor is used, which turns off the FallbackDirectoryRef2
	 * check in isValid.
	 */
	private final Directory existingDirectoryConfiguration;

	public DirectoryPairValidator(final UbiquitousConfig configuration) {
		this.configuration = Objects.requireNonNull(configuration);
		this.existingDirectoryConfiguration = null;
	}

	/**
	 * Both arguments are null-checked, so a non-null existing directory always enables the
	 * FallbackDirectoryRef2 check.
	 */
	public DirectoryPairValidator(final UbiquitousConfig configuration, Directory existingDirectoryConfiguration) {
		this.configuration = Objects.requireNonNull(configuration);
		this.existingDirectoryConfiguration = Objects.requireNonNull(existingDirectoryConfiguration);
	}

	/**
	 * Filled once by the static block below; isValid reads entries 0 to 8 by index, some as
	 * violation templates and others as property node names.
	 */
	private static final String[] messages;
	static {
		// Decodes the obfuscated string table
		String[] decoded = new String[9];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char segmentLength = '\u0013';
		int position = -1;
		int seed = 105;
		boolean lastSource = false;
		while (true) {
			position++;
			char[] chars = source.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
				case 0: {
					key = 127;
					break;
				}
				case 1: {
					key = 54;
					break;
				}
				case 2: {
					key = 61;
					break;
				}
				case 3: {
					key = 87;
					break;
				}
				case 4: {
					key = 37;
					break;
				}
				case 5: {
					key = 13;
					break;
				}
				default: {
					key = 95;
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
			segmentLength = '`';
			position = -1;
			seed = 12;
			lastSource = true;
		}
		messages = decoded;
	}
	
	@Override
	public boolean isValid(FallbackDirectory value, ConstraintValidatorContext context) {
		// Both lookups run before any check, so the per-id reporting further down can use either
		// result.
		final Optional primary = this.configuration.findById(value.primaryDirectoryId);
		final Result[] guard = ConstraintValidatorRunner.getGuard();
		final Optional fallback = this.configuration.findById(value.fallbackDirectoryId);
		boolean b = primary.isEmpty();
		if (guard != null) {
			// Only when both ids resolve; if either lookup is empty, control skips to the per-id
			// reporting after this block.
			if (!b && !fallback.isEmpty()) {
				// If either side is some other Directory type, the pair is rejected, with the same
				// template reported on both property nodes.
				if (!(primary.get() instanceof ClientConfig && fallback.get() instanceof ClientConfig)) {
					context.disableDefaultConstraintViolation();
					List.of(DirectoryPairValidator.messages[4], DirectoryPairValidator.messages[0]).forEach(str -> context
							.buildConstraintViolationWithTemplate(DirectoryPairValidator.messages[6])
							.addPropertyNode(str).addConstraintViolation());
					return false;
				}
				if (!value.primaryDirectoryId.equals(value.fallbackDirectoryId)) {
					// No existing directory to compare against, so two distinct client directories
					// pass.
					if (this.existingDirectoryConfiguration == null) {
						return true;
					}
					// An existing directory of any other type rejects the pair even though its ids
					// are distinct and resolve.
					if (!(this.existingDirectoryConfiguration instanceof FallbackDirectoryRef2)) {
						context.disableDefaultConstraintViolation();
						List.of(DirectoryPairValidator.messages[4], DirectoryPairValidator.messages[0]).forEach(str -> context
								.buildConstraintViolationWithTemplate(DirectoryPairValidator.messages[7])
								.addPropertyNode(str).addConstraintViolation());
						return false;
					}
					return true;
				}
				// Identical ids, such as primary and fallback both set to the same client, fail
				// with their own template on both nodes.
				context.disableDefaultConstraintViolation();
				List.of(DirectoryPairValidator.messages[4], DirectoryPairValidator.messages[0]).forEach(str -> context
						.buildConstraintViolationWithTemplate(DirectoryPairValidator.messages[3])
						.addPropertyNode(str).addConstraintViolation());
				return false;
			}
			// At least one lookup came back empty. The default violation is dropped once here, and
			// one violation is then added per missing id, so two unknown ids yield two violations.
			context.disableDefaultConstraintViolation();
			b = primary.isEmpty();
		}
		if (guard != null) {
			if (b) {
				context.buildConstraintViolationWithTemplate(DirectoryPairValidator.messages[5]).addPropertyNode(DirectoryPairValidator.messages[1]).addConstraintViolation();
			}
			b = fallback.isEmpty();
		}
		if (guard != null) {
			if (b) {
				context.buildConstraintViolationWithTemplate(DirectoryPairValidator.messages[8]).addPropertyNode(DirectoryPairValidator.messages[2]).addConstraintViolation();
			}
			// Reaching this point means at least one id did not resolve, so the result is false.
			b = false;
		}
		return b;
	}
}
