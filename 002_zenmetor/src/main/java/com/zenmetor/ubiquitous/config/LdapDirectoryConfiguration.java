/*
 * Binds a directory reference and an optional group attribute to XML. The public constructor
 * passes the Directory through assignDirectory, which sets the plain, fallback or switching field
 * by runtime type and clears the other two. getDirectory returns whichever field is set, and
 * getAttributeDirectories asks that directory for all its directories.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

@XmlRootElement(name = "ldap")
@XmlAccessorType(XmlAccessType.NONE)
public class LdapDirectoryConfiguration implements AttributeSource {
	
	/**
	 * These three are not final because assignDirectory assigns them, and Java lets final fields
	 * be set only directly in constructors or initializers.
	 */
	@XmlElement(name = "ldapDirectory-ref")
	@XmlJavaTypeAdapter(LdapDirectoryAdapter.class)
	private LdapDirectory directory;
	
	@XmlElement(name = "ldapFallbackDirectory-ref")
	@XmlJavaTypeAdapter(FallbackDirectoryAdapter.class)
	private FallbackDirectory fallbackDirectory;
	
	@XmlElement(name = "ldapSwitchingDirectory-ref")
	@XmlJavaTypeAdapter(SwitchingDirectoryAdapter.class)
	private SwitchingDirectory switchingDirectory;
		
	@XmlElement(name = "groupAttribute")
	private final GroupAttribute groupAttribute;
	
	/**
	 * Prefix for the exception thrown when assignDirectory receives a Directory of none of the
	 * three handled types.
	 */
	private static final String ERROR_MESSAGE = decode("");
	
	private LdapDirectoryConfiguration() {
		this.directory = null;
		this.fallbackDirectory = null;
		this.switchingDirectory = null;
		this.groupAttribute = null;
	}
	
	public LdapDirectoryConfiguration(Directory source, GroupAttribute groupAttribute) {
		assignDirectory(source);
		this.groupAttribute = groupAttribute;
	}
	
	public Optional<GroupAttribute> getGroupAttribute() {
		return Optional.ofNullable(groupAttribute);
	}
		
	/**
	 * If unmarshalled XML carries more than one reference, this order decides which one wins:
	 * plain, then fallback, then switching. With none set, the result is null.
	 */
	public Directory getDirectory() {
		if (directory != null) {
			return directory;
		} else if (fallbackDirectory != null) {
			return fallbackDirectory;
		} else if (switchingDirectory == null) {
			return null;
		}
		return switchingDirectory;
	}
	
	private void assignDirectory(Directory source) {
		// requireNonNull makes a null source fail with NullPointerException before any pattern is
		// tried.
		switch (Objects.requireNonNull(source)) {
		case LdapDirectory directory -> {
			this.directory = directory;
			this.fallbackDirectory = null;
			this.switchingDirectory = null;
		}
		case FallbackDirectory fallbackDirectory -> {
			this.directory = null;
			this.fallbackDirectory = fallbackDirectory;
			this.switchingDirectory = null;
		}
		case SwitchingDirectory switchingDirectory -> {
			this.directory = null;
			this.fallbackDirectory = null;
			this.switchingDirectory = switchingDirectory;
		}
		default -> throw new IllegalStateException(ERROR_MESSAGE + source);
		}
	}

	@Override
	public Set<Directory> getAttributeDirectories() {
		// Goes through getDirectory, so an instance with no directory set fails here with
		// NullPointerException.
		return this.getDirectory().getAllDirectories();
	}
	
	// Strings are stored XOR-masked and unmasked once at class load
	private static String decode(String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ (99 ^ mask(i)));
		}
		return new String(chars).intern();
	}
	
	private static int mask(int index) {
		switch (index % 7) {
		case 0:
			return 89;
		case 1:
			return 100;
		case 2:
			return 9;
		case 3:
			return 8;
		case 4:
			return 88;
		case 5:
			return 112;
		default:
			return 101;
		}
	}

}
