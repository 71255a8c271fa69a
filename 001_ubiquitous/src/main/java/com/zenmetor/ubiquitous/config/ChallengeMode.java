/*
 * Models a challenge authentication mode that carries one message. fromConfiguration copies the
 * domain endpoint's message in, and toConfiguration writes it back. When the message is null and
 * no shared mode is set, toConfiguration fills in a stored default from a table built when the
 * class loads.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.domain.AuthEndpoint;
import com.zenmetor.ubiquitous.domain.ChallengeEndpoint;

import jakarta.validation.constraints.Pattern;

public class ChallengeMode extends AuthenticationMode {

	private static final String DEFAULT_MESSAGE;

	/**
	 * The pattern demands at least one non-whitespace character. Bean validation treats null as
	 * valid, so an absent message passes here and is handled in toConfiguration.
	 */
	@Pattern(regexp = ".*\\S+.*", message = "Challenge message is required", groups = { CreateGroup2.class, UpdateGroup2.class })
	public String message;

	private static final String[] DECODED_STRINGS;

	// Decodes the class's string constants, chunk by chunk
	static {
		final var decoded = new String[2];
		int count = 0;
		final var encoded = "";
		final int encodedLength = "".length();
		char chunkLength = 'L';
		int offset = -1;

		// Each pass takes chunkLength characters, starting one past the previous length character.
		// It XORs every character with 108 combined with a key that cycles through seven values by
		// position, then interns the result. The next chunk's length is read from the character
		// right after the chunk.
		while (true) {
			offset++;
			final char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;

			do {
				int key;
				switch (index % 7) {
				case 0:
					key = 36;
					break;
				case 1:
					key = 79;
					break;
				case 2:
					key = 10;
					break;
				case 3:
					key = 4;
					break;
				case 4:
					key = 38;
					break;
				case 5:
					key = 86;
					break;
				default:
					key = 98;
					break;
				}

				chars[index] = (char) (chars[index] ^ (108 ^ key));
				index++;
			} while (index < chars.length);

			decoded[count++] = new String(chars).intern();

			offset += chunkLength;
			if (offset >= encodedLength) {
				break;
			}
			chunkLength = encoded.charAt(offset);
		}

		DECODED_STRINGS = decoded;
		DEFAULT_MESSAGE = DECODED_STRINGS[0];
	}

	public static ChallengeMode fromConfiguration(ChallengeEndpoint endpoint) {
		final var instance = new ChallengeMode();
		instance.message = endpoint.getMessage();
		return instance;
	}

	@Override
	public AuthEndpoint toConfiguration() {
		var message = this.message;
		// A null message is replaced only when no mode is set; otherwise null goes into the
		// endpoint unchanged.
		if (DirectoryConfiguration.getMode() == null && message == null) {
			message = DECODED_STRINGS[1];
		}
		return new ChallengeEndpoint(message);
	}
}
