/*
 * Defines an LDAP endpoint: the BaseEndpoint settings plus a SyncSettings client. Each with method
 * returns a new instance that differs in one field. A static block builds a small table of
 * constant strings, and its second entry becomes the key of the identifier KeyValue.
 * getAllConstraints merges the directories of the attribute and user sources, and
 * hasSwitchingDirectory searches that merged set.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@XmlRootElement(name="ldapEndpoint")
@XmlAccessorType(XmlAccessType.NONE)
public final class LdapEndpoint extends BaseEndpoint {

	private final static String reservedText;

	private final static String[] decodedStrings;

	// Decodes the class's packed string constants.
	static {
		// The packed text holds the strings back to back; the first chunk is 12 characters long,
		// and each later chunk is preceded by one character giving its length. The array has room
		// for two results.
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\f';
		int offset = -1;
		while (true) {
			// Starting at -1, this increment either reaches index 0 or skips the length character
			// just read.
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
					case 0: mask = 3; break;
					case 1: mask = 45; break;
					case 2: mask = 81; break;
					case 3: mask = 126; break;
					case 4: mask = 108; break;
					case 5: mask = 71; break;
					default: mask = 98; break;
				}
				// Same position-modulo-7 XOR scheme as the other config classes, using this
				// class's own masks and constant.
				chars[pos] = (char) (chars[pos] ^ (28 ^ mask));
				pos++;
			} while (pos < chars.length);
			decoded[count++] = new String(chars).intern();
			// Jumps past the chunk just decoded; if text remains, the character there is the next
			// chunk's length, otherwise decoding ends.
			if ((offset += chunkLength) < packedLength) {
				chunkLength = packed.charAt(offset);
			} else {
				break;
			}
		}
		decodedStrings = decoded;
		reservedText = decodedStrings[0];
	}

	@XmlElement(name="client")
	private final SyncSettings client;

	// Used by JAXB
	@SuppressWarnings("unused")
	private LdapEndpoint() {
		super();
		this.client = null;
	}

	// Private constructor for use with "with...()" methods.
	private LdapEndpoint(KeyValue identifier, String name, ServiceConfig serviceConfig, AttributeSource attributeSource, UserSource userSource, SyncSettings client) {
		super(identifier, name, serviceConfig, attributeSource, userSource);
		this.client = client;
	}

	/** Wraps the given identifier string in a KeyValue. */
	public LdapEndpoint(String identifier, String name, ServiceConfig serviceConfig, AttributeSource attributeSource, UserSource userSource, SyncSettings client) {
		// Unlike the private constructor, this one builds the identifier from a raw string, using
		// the second decoded constant as its key.
		super(new KeyValue(decodedStrings[1], identifier), name, serviceConfig, attributeSource, userSource);
		this.client = client;
	}

	@Override
	public Set<Directory> getAllConstraints() {
		// The Set removes directories that appear in both sources, judged by Directory's equals.
		Stream<Directory> attributes = this.attributeSource.getAttributeDirectories().stream();
		Stream<Directory> users = this.userSource.getUsers().stream();
		return Stream.concat(attributes, users).collect(Collectors.toSet());
	}

	@Override
	public LdapEndpoint withName(String name) {
		// Copies every field except the name, so the original endpoint stays unchanged; the other
		// with methods follow the same pattern.
		return new LdapEndpoint(this.identifier, name, this.serviceConfig, this.attributeSource, this.userSource, this.client);
	}

	@Override
	public BaseEndpoint withServiceConfig(ServiceConfig serviceConfig) {
		return new LdapEndpoint(this.identifier, this.name, serviceConfig, this.attributeSource, this.userSource, this.client);
	}

	@Override
	public LdapEndpoint withMembershipSource(UserSource userSource) {
		return new LdapEndpoint(this.identifier, this.name, this.serviceConfig, this.attributeSource, userSource, this.client);
	}

	@Override
	public LdapEndpoint withAttributeSource(AttributeSource attributeSource) {
		return new LdapEndpoint(this.identifier, this.name, this.serviceConfig, attributeSource, this.userSource, this.client);
	}

	public LdapEndpoint withClient(SyncSettings client) {
		return new LdapEndpoint(this.identifier, this.name, this.serviceConfig, this.attributeSource, this.userSource, client);
	}

	public SyncSettings getClient() { return this.client; }

	public boolean hasSwitchingDirectory() {
		// Checks the merged set from getAllConstraints, so a switching directory in either the
		// attribute source or the user source counts.
		return this.getAllConstraints().stream().anyMatch(c -> c instanceof SwitchingDirectory);
	}
}
