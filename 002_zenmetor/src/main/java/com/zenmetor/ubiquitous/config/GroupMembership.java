/*
 * Describes a group-membership user source: one directory reference, of one of three kinds, plus
 * lists of challenge and bypass group names, bound to XML through JAXB. The public constructor
 * passes the directory to setDirectory, which stores it in the field matching its runtime type.
 * getDirectory reads whichever field is set, and getUsers delegates to that directory's
 * getDirectories.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

@XmlRootElement(name="groupMembership")
@XmlAccessorType(XmlAccessType.NONE)
public final class GroupMembership implements UserSource {

	/**
	 * setDirectory leaves at most one of these three fields non-null; each kind has its own
	 * element name and adapter, so the element used in the XML carries the directory kind.
	 */
	@XmlElement(name="ldapDirectory-ref")
	@XmlJavaTypeAdapter(LdapDirectoryAdapter.class)
	private LdapDirectory ldapDirectory;
	@XmlElement(name="ldapFallbackDirectory-ref")
	@XmlJavaTypeAdapter(FallbackDirectoryAdapter.class)
	private FallbackDirectory ldapFallbackDirectory;
	@XmlElement(name="ldapSwitchingDirectory-ref")
	@XmlJavaTypeAdapter(SwitchingDirectoryAdapter.class)
	private SwitchingDirectory ldapSwitchingDirectory;

	@XmlElementWrapper(name="challengeGroups")
	@XmlElements({ @XmlElement(name="group", type=String.class) })
	private final List<String> challengeGroups;
	@XmlElementWrapper(name="bypassGroups")
	@XmlElements({ @XmlElement(name="group", type=String.class) })
	private final List<String> bypassGroups;

	private final static String errorPrefix;

	// Decodes the prefix of the unsupported-directory error message.
	static {
		char[] chars = "".toCharArray();
		int pos = 0;
		// Each character is XORed with a constant combined with a mask chosen by its position
		// modulo 7, so the mask pattern repeats every seven characters.
		do {
			int mask;
			switch (pos % 7) {
				case 0: mask = 12; break;
				case 1: mask = 83; break;
				case 2: mask = 51; break;
				case 3: mask = 36; break;
				case 4: mask = 86; break;
				case 5: mask = 5; break;
				default: mask = 97; break;
			}
			chars[pos] = (char) (chars[pos] ^ (104 ^ mask));
			pos++;
		} while (pos < chars.length);
		errorPrefix = new String(chars).intern();
	}

	// Used by JAXB
	@SuppressWarnings("unused")
	private GroupMembership() {
		this.ldapDirectory = null;
		this.challengeGroups = null;
		this.bypassGroups = null;
	}

	public GroupMembership(Directory directory, List<String> challengeGroups, List<String> bypassGroups) {
		this.setDirectory(directory);
		// List.copyOf takes an immutable snapshot and throws NullPointerException on a null list
		// or on any null element.
		this.challengeGroups = List.copyOf(Objects.requireNonNull(challengeGroups));
		this.bypassGroups = List.copyOf(Objects.requireNonNull(bypassGroups));
	}

	public List<String> getChallengeGroups() { return Collections.unmodifiableList(this.challengeGroups); }
	public List<String> getBypassGroups() { return Collections.unmodifiableList(this.bypassGroups); }
	public Directory getDirectory() {
		// Returns the first non-null of plain, fallback and switching, or null when none is set.
		return this.ldapDirectory != null ? this.ldapDirectory : this.ldapFallbackDirectory != null ? this.ldapFallbackDirectory : this.ldapSwitchingDirectory == null ? null : this.ldapSwitchingDirectory;
	}
	private void setDirectory(Directory directory) {
		Objects.requireNonNull(directory);
		// Each branch writes all three fields, so replacing a directory of one kind with another
		// never leaves two set.
		switch (directory) {
			case LdapDirectory ldap -> {
				this.ldapDirectory = ldap;
				this.ldapFallbackDirectory = null;
				this.ldapSwitchingDirectory = null;
			}
			case FallbackDirectory fLdap -> {
				this.ldapDirectory = null;
				this.ldapFallbackDirectory = fLdap;
				this.ldapSwitchingDirectory = null;
			}
			case SwitchingDirectory sLdap -> {
				this.ldapDirectory = null;
				this.ldapFallbackDirectory = null;
				this.ldapSwitchingDirectory = sLdap;
			}
			default -> {
				throw new IllegalStateException(errorPrefix + directory);
			}
		}
	}
	/**
	 * With no directory set, getDirectory returns null and this call throws NullPointerException.
	 */
	@Override
	public Set<Directory> getUsers() { return this.getDirectory().getDirectories(); }
}
