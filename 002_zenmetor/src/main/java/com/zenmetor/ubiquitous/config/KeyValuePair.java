/*
 * Immutable pair of non-empty strings that can be parsed from one string and formatted back into
 * one. The separator pattern and format template come from a string table decoded at class load,
 * and equality and hashing use both key and value.
 */
package com.zenmetor.ubiquitous.config;

import java.util.Objects;

class KeyValuePair {	
	/**
	 * Must run before SPLIT_PATTERN and FORMAT, which read its entries by index; static
	 * initializers run in textual order.
	 */
	private static final String[] STRINGS = decode("");
	
	private static final String SPLIT_PATTERN = STRINGS[0];
	
	private static final String FORMAT = STRINGS[1];
	
	private final String key;
	private final String value;
	
	KeyValuePair(String key, String value) {
		this.key = Objects.requireNonNull(key);
		this.value = Objects.requireNonNull(value);
		if (this.key.isEmpty() || this.value.isEmpty()) {
			throw new IllegalArgumentException();
		}
	}
	
	static KeyValuePair parse(String string) {
		// Limit 2 splits only at the first match, so the value may itself contain the separator;
		// with no match the array has one element and parsing fails.
		final String[] parts = Objects.requireNonNull(string).split(SPLIT_PATTERN, 2);
		if (parts.length != 2) {
			throw new IllegalArgumentException();
		}
		return new KeyValuePair(parts[0], parts[1]);
	}
	
	String getValue() {
		return value;
	}
	
	String format() {
		// The template receives the key first, then the value.
		return String.format(FORMAT, key, value);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}
	
	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		} else if (!(object instanceof KeyValuePair)) {
			return false;
		}
		final KeyValuePair that = (KeyValuePair) object;
		return that.key.equals(this.key) && that.value.equals(this.value);
	}
	
	// Unpacks the XOR-masked string table: the first entry is two chars long,
	// every following entry is preceded by a char holding its length
	private static String[] decode(String packed) {
		final String[] strings = new String[2];
		int count = 0;
		int length = 2;
		int offset = -1;
		while (true) {
			// Starting at -1 makes the first pass read from index 0; on later passes this steps
			// past the length char.
			offset++;
			final char[] chars = packed.substring(offset, offset + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// Each char is XORed with 90 combined with a mask that cycles every seven
				// positions, restarting at zero for each entry.
				chars[i] = (char) (chars[i] ^ (90 ^ mask(i)));
			}
			strings[count++] = new String(chars).intern();
			offset += length;
			if (offset >= packed.length()) {
				return strings;
			}
			length = packed.charAt(offset);
		}
	}
	
	private static int mask(int index) {
		switch (index % 7) {
		case 0:
			return 102;
		case 1:
			return 78;
		case 2:
			return 77;
		case 3:
			return 90;
		case 4:
			return 84;
		case 5:
			return 55;
		default:
			return 33;
		}
	}
}
