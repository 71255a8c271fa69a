/*
 * Byte-sequence value with content-based equality. The constructors and copyBytes each copy the
 * array, so callers never hold the internal one.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@XmlAccessorType(XmlAccessType.NONE)
public final class BinaryValue {

    private final byte[] bytes;

    /**
     * No-argument form for JAXB, which yields a zero-length value.
     */
    private BinaryValue() {
        this(new byte[0]);
    }

    public BinaryValue(byte[] bytes) {
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    /**
     * Encodes as UTF-8, so for example "é" becomes two bytes and asString restores the same text.
     */
    public BinaryValue(String string) {
        this(string.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] copyBytes() {
        return Arrays.copyOf(bytes, bytes.length);
    }

    public String asString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public int hashCode() {
        // The hash follows the array content, which keeps it consistent with equals.
        return Arrays.hashCode(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj == this ) {
            return true;
        } else if ( obj == null || getClass() != obj.getClass() ) {
            return false;
        } else {
            BinaryValue that = (BinaryValue) obj;
            return Arrays.equals(bytes, that.bytes);
        }
    }

}
