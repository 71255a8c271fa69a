/*
 * One piece of key material to load: its raw bytes, a source label and an index supplied by the
 * caller. The array is stored and returned as is, so both sides share any change to it.
 */
package com.zenmetor.ubiquitous.keyloader;

public final class KeyInput {
    private final byte[] bytes;
    private final String source;
    private final int index;

    public KeyInput(byte[] bytes, String source, int index) {
        this.bytes = bytes;
        this.source = source;
        this.index = index;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getSource() {
        return source;
    }

    public int getIndex() {
        return index;
    }
}
