/*
 * Carries the LDAP user search settings between the API and SearchConfiguration. fromConfiguration
 * copies the four values across one to one. The two to...Configuration methods convert bind and
 * fill in a default username attribute from a static string table when the client sent none. The
 * default depends on the directory kind and on whether DirectoryConfiguration.getMode() returns a
 * value.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.groups.CreateGroup;
import com.zenmetor.ubiquitous.api.config.groups.LdapSettingsGroup;
import com.zenmetor.ubiquitous.model.BindConfiguration;
import com.zenmetor.ubiquitous.model.ConfigurationDirectoryKind;
import com.zenmetor.ubiquitous.model.SearchConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

public class SearchDto implements ApiModel {

	private static final String USERNAME_ATTRIBUTE_DEFAULT_MSAD;

	private static final String USERNAME_ATTRIBUTE_DEFAULT_GENERIC;

	@NotNull(groups = { CreateGroup.class, LdapSettingsGroup.class }, message = "Search bind details are required")
	@Valid
	public BindAuthentication bind;

	@NotBlank(groups = { CreateGroup.class, LdapSettingsGroup.class }, message = "Base DN is required")
	public String baseDn;

	/**
	 * The pattern requires at least one non-whitespace character, but a null value passes, so null
	 * reaches the default logic in the converters.
	 */
	@Pattern(groups = { CreateGroup.class, LdapSettingsGroup.class }, regexp = ".*\\S+.*", message = "Username attribute must not be empty")
	public String usernameAttribute;

	/**
	 * Only the length is checked; a null filter is allowed and is passed through unchanged.
	 */
	@Size(groups = { CreateGroup.class, LdapSettingsGroup.class }, max = 1024, message = "The query filter cannot be longer than 1024 characters")
	public String filter;

	/**
	 * Holds four entries built once by the static block; the converters read them by index.
	 */
	private static final String[] decodedStrings;

	// Decodes the class's string table.
	static {
		// The table has exactly four slots, and each decoded chunk fills the next one through
		// count.
		final String[] strings = new String[4];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		int chunkLength = 3;
		int position = -1;
		int key = 60;
		boolean lastPart = false;

		while (true) {
			position++;
			// Each chunk is cut from the current encoded string starting at position, which is
			// first moved past the length character.
			final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				final int mask;
				switch (index % 7) {
				case 0:
					mask = 66;
					break;
				case 1:
					mask = 71;
					break;
				case 2:
					mask = 81;
					break;
				case 3:
					mask = 47;
					break;
				case 4:
					mask = 19;
					break;
				case 5:
					mask = 76;
					break;
				default:
					mask = 14;
					break;
				}
				// Each character is XORed with the pass key combined with a mask that repeats
				// every seven characters.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			strings[count++] = new String(chars).intern();

			// After a chunk, the next character in the string gives the next chunk's length,
			// unless the string is used up.
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}

			if (lastPart) {
				break;
			}

			// The second and final pass restarts on a new source string with its own first chunk
			// length and key.
			encoded = "";
			encodedLength = "".length();
			chunkLength = 14;
			position = -1;
			key = 14;
			lastPart = true;
		}

		decodedStrings = strings;
		// The named defaults take entries 3 and 0, while toNewConfiguration reads entries 2 and 1
		// directly.
		USERNAME_ATTRIBUTE_DEFAULT_MSAD = decodedStrings[3];
		USERNAME_ATTRIBUTE_DEFAULT_GENERIC = decodedStrings[0];
	}

	/**
	 * Bind is converted through BindAuthentication; the other three fields are copied as they are,
	 * nulls included.
	 */
	public static SearchDto fromConfiguration(final SearchConfiguration searchConf) {
		SearchDto dto = new SearchDto();
		dto.bind = BindAuthentication.fromConfiguration(searchConf.getBind());
		dto.baseDn = searchConf.getBaseDn();
		dto.usernameAttribute = searchConf.getUsernameAttribute();
		dto.filter = searchConf.getFilter();
		return dto;
	}

	/**
	 * Dereferences bind, so bind must be non-null here.
	 */
	public SearchConfiguration toNewConfiguration(final DirectoryKind kind) {
		final String mode = DirectoryConfiguration.getMode();

		final BindConfiguration bindConf = bind.toNewConfiguration();

		String usernameAttr = usernameAttribute;

		// A non-null value, even an empty one, is kept; only null gets a default.
		if (usernameAttr == null) {
			switch (kind) {
			// MSAD normally gets entry 2, but entry 1 when a mode is set, which is the same value
			// every other kind gets.
			case MSAD:
				usernameAttr = decodedStrings[2];
				if (mode != null) {
					usernameAttr = decodedStrings[1];
				}
				break;
			default:
				usernameAttr = decodedStrings[1];
				break;
			}
		}

		return new SearchConfiguration(bindConf, baseDn, usernameAttr, filter);
	}

	/**
	 * Works like toNewConfiguration, but converts bind against the stored bind so it can merge
	 * with existing settings.
	 */
	public SearchConfiguration toExistingConfiguration(final SearchConfiguration existingConf, final ConfigurationDirectoryKind kind) {
		final String mode = DirectoryConfiguration.getMode();

		final BindConfiguration bindConf = bind.toExistingConfiguration(existingConf.getBind());

		String usernameAttr = usernameAttribute;

		if (usernameAttr == null) {
			switch (kind) {
			case MSAD:
				usernameAttr = USERNAME_ATTRIBUTE_DEFAULT_MSAD;
				if (mode != null) {
					usernameAttr = USERNAME_ATTRIBUTE_DEFAULT_GENERIC;
				}
				break;
			default:
				usernameAttr = USERNAME_ATTRIBUTE_DEFAULT_GENERIC;
				break;
			}
		}

		return new SearchConfiguration(bindConf, baseDn, usernameAttr, filter);
	}

}
