/*
 * Immutable setting made of an enabled flag and a list of hosts. The constructor copies the list
 * and refuses an enabled setting that has no hosts. A disabled setting may have an empty list.
 */
package com.zenmetor.ubiquitous.appliance;

import java.util.Collections;
import java.util.List;

public class TrustedHosts {

	private static final String emptyHostsMessage = decode("");

	private final boolean enabled;
	private final List<String> hosts;

	public TrustedHosts(final boolean enabled, final List<String> hosts) {
		this.enabled = enabled;
		// List.copyOf throws NullPointerException for a null list or a null element, and its copy
		// is unmodifiable.
		this.hosts = List.copyOf(hosts);
		// For example, enabled=false with [] returns here and enabled=true with ["a"] returns
		// here, but enabled=true with [] falls through to the exception.
		if (enabled == false || this.hosts.size() != 0) {
			return;
		}
		throw new IllegalArgumentException(emptyHostsMessage);
	}

	public List<String> getHosts() {
		return Collections.unmodifiableList(this.hosts);
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	// Decodes the encoded exception message.
	private static String decode(final String encoded) {
		final char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			final int mask;
			switch (index % 7) {
			case 0:
				mask = 40;
				break;
			case 1:
				mask = 2;
				break;
			case 2:
				mask = 71;
				break;
			case 3:
				mask = 124;
				break;
			case 4:
				mask = 100;
				break;
			case 5:
				mask = 41;
				break;
			default:
				mask = 40;
				break;
			}
			// Each char is XORed with 16 combined with a mask that cycles with index mod 7.
			chars[index] = (char) (chars[index] ^ (16 ^ mask));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

}
