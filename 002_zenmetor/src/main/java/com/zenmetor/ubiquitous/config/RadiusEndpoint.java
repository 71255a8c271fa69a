package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@XmlRootElement(name="radiusEndpoint")
@XmlAccessorType(XmlAccessType.NONE)
public final class RadiusEndpoint extends BaseEndpoint {

	private final static String reservedText;

	private final static String[] decodedStrings;

	// Decodes the class's packed string constants.
	static {
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u000e';
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
					case 0: mask = 44; break;
					case 1: mask = 111; break;
					case 2: mask = 28; break;
					case 3: mask = 109; break;
					case 4: mask = 58; break;
					case 5: mask = 84; break;
					default: mask = 23; break;
				}
				chars[pos] = (char) (chars[pos] ^ (120 ^ mask));
				pos++;
			} while (pos < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < packedLength) {
				chunkLength = packed.charAt(offset);
			} else {
				break;
			}
		}
		decodedStrings = decoded;
		reservedText = decodedStrings[1];
	}

	@XmlElement(name="client")
	private final RadiusClient2 client;

	// Used by JAXB
	@SuppressWarnings("unused")
	private RadiusEndpoint() {
		super();
		this.client = null;
	}

	// Private constructor for use with "with...()" methods.
	private RadiusEndpoint(KeyValue identifier, String name, ServiceConfig serviceConfig, AttributeSource attributeSource, UserSource userSource, RadiusClient2 client) {
		super(identifier, name, serviceConfig, attributeSource, userSource);
		this.client = client;
	}

	/** Wraps the given identifier string in a KeyValue. */
	public RadiusEndpoint(String identifier, String name, ServiceConfig serviceConfig, AttributeSource attributeSource, UserSource userSource, RadiusClient2 client) {
		super(new KeyValue(decodedStrings[0], identifier), name, serviceConfig, attributeSource, userSource);
		this.client = client;
	}

	@Override
	public Set<Directory> getAllConstraints() {
		Stream<Directory> attributes = this.attributeSource.getAttributeDirectories().stream();
		Stream<Directory> users = this.userSource.getUsers().stream();
		return Stream.concat(attributes, users).collect(Collectors.toSet());
	}

	@Override
	public RadiusEndpoint withName(String name) {
		return new RadiusEndpoint(this.identifier, name, this.serviceConfig, this.attributeSource, this.userSource, this.client);
	}

	@Override
	public BaseEndpoint withServiceConfig(ServiceConfig serviceConfig) {
		return new RadiusEndpoint(this.identifier, this.name, serviceConfig, this.attributeSource, this.userSource, this.client);
	}

	@Override
	public RadiusEndpoint withMembershipSource(UserSource userSource) {
		return new RadiusEndpoint(this.identifier, this.name, this.serviceConfig, this.attributeSource, userSource, this.client);
	}

	@Override
	public RadiusEndpoint withAttributeSource(AttributeSource attributeSource) {
		return new RadiusEndpoint(this.identifier, this.name, this.serviceConfig, attributeSource, this.userSource, this.client);
	}

	public RadiusEndpoint withClient(RadiusClient2 client) {
		return new RadiusEndpoint(this.identifier, this.name, this.serviceConfig, this.attributeSource, this.userSource, client);
	}

	public RadiusClient2 getClient() { return this.client; }

	public HeaderSettings getHeaderSettings() { return this.client.getHeaderSettings(); }

	public boolean hasSwitchingDirectory() {
		return this.getAllConstraints().stream().anyMatch(c -> c instanceof SwitchingDirectory);
	}
}
