/*
 * LDAP directory settings for the API, made of a variant, connection details and search details.
 * fromConfiguration copies a stored LDAP directory into this form, maps its type to a variant by
 * enum name, and hands connection and search conversion to their own classes. toNewConfiguration
 * and toExistingConfiguration build the stored form back, filling a missing name with a generated
 * unique default or with the existing name. The two default names are decoded from a
 * length-prefixed string when the class loads.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ConnectionGroup;
import com.zenmetor.ubiquitous.api.model.group.CreateChecks;
import com.zenmetor.ubiquitous.config.DirectoryType;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;

public class LdapDirectoryConfiguration extends DirectoryConfiguration {
	@NotNull(message = "Variant is required", groups = CreateChecks.class)
	public LdapVariant variant;

	@Valid
	@NotNull(message = "Connection details are required", groups = { CreateChecks.class, ConnectionGroup.class })
	public LdapConnection connection;

	@Valid
	@NotNull(message = "Search details are required", groups = { CreateChecks.class, ConnectionGroup.class })
	public LdapDirectory search;

	public static LdapDirectoryConfiguration fromConfiguration(com.zenmetor.ubiquitous.config.LdapDirectory configuration, Instant createTime, TimeZone timezone) {
		var instance = new LdapDirectoryConfiguration();
		instance.id = configuration.getId();
		instance.name = configuration.getName();
		// This relies on LdapVariant having a constant with the same name as each stored type;
		// otherwise valueOf throws IllegalArgumentException.
		instance.variant = LdapVariant.valueOf(configuration.getType().name());
		instance.connection = LdapConnection.fromConfiguration(configuration.getHostConfiguration(), createTime, timezone);
		instance.search = LdapDirectory.fromConfiguration(configuration.getSearchConfiguration());
		return instance;
	}

	@Override
	public com.zenmetor.ubiquitous.config.LdapDirectory toNewConfiguration(UbiquitousConfig config, String id) {
		// connection, search and variant must all be set, because they are dereferenced before any
		// name handling.
		var connectionConfiguration = connection.toConfiguration();
		var searchConfiguration = search.toNewConfiguration(variant);
		var directoryName = name;

		// A null name picks a default by variant position: the first constant uses
		// defaultNames[0], the second uses defaultNames[1], and any later constant throws
		// IllegalStateException. A taken default then gets a numeric suffix, while a blank but
		// non-null name is kept as it is.
		if (directoryName == null) {
			directoryName = switch (variant.ordinal()) {
			case 0 -> generateUniqueName(config, defaultNames[0]);
			case 1 -> generateUniqueName(config, defaultNames[1]);
			default -> throw new IllegalStateException();
			};
		}

		// The stored type comes from the variant's name, which reverses the mapping in
		// fromConfiguration.
		return new com.zenmetor.ubiquitous.config.LdapDirectory(id, directoryName, DirectoryType.valueOf(variant.name()), connectionConfiguration, searchConfiguration);
	}

	@Override
	public com.zenmetor.ubiquitous.config.LdapDirectory toExistingConfiguration(Directory directory, UbiquitousConfig config) {
		var existingDirectory = ((com.zenmetor.ubiquitous.config.LdapDirectory) directory);
		var connectionConfiguration = connection.toConfiguration();
		var searchConfiguration = search.toExistingConfiguration(existingDirectory.getSearchConfiguration(), existingDirectory.getType());
		var directoryName = name == null ? existingDirectory.getName() : name;

		return new com.zenmetor.ubiquitous.config.LdapDirectory(existingDirectory.getId(), directoryName, existingDirectory.getType(), connectionConfiguration, searchConfiguration);
	}

	private static final String[] defaultNames;

	// the default names are stored encoded, each part preceded by its length, and decoded when the class is loaded
	static {
		// The first part is 16 chars long, and each later part's length is the char that follows
		// the previous part. position starts at -1 and is incremented before each substring so
		// that it skips that length char: the first part covers 0 to 15, the length is read at 16,
		// and the next part starts at 17. The array holds two names, so a third part would throw
		// ArrayIndexOutOfBoundsException.
		String[] names = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char partLength = '\u0010';
		int position = -1;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + partLength).toCharArray();
			int i = 0;
			do {
				int mask = switch (i % 7) {
				case 0 -> 65;
				case 1 -> 126;
				case 2 -> 57;
				case 3 -> 59;
				case 4 -> 54;
				case 5 -> 50;
				default -> 114;
				};
				// The mask cycle restarts at i = 0 for each part, so every name is decoded
				// independently of its offset in the encoded string.
				chars[i] = (char) (chars[i] ^ (53 ^ mask));
				i++;
			} while (i < chars.length);
			names[count++] = new String(chars).intern();
			position += partLength;
			if (position >= encodedLength) {
				break;
			}
			partLength = encoded.charAt(position);
		}
		defaultNames = names;
	}
}
