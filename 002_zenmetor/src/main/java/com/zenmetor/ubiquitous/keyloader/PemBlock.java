package com.zenmetor.ubiquitous.keyloader;

import java.util.Base64;

public final class PemBlock {
    private final String type;
    private final String body;

    PemBlock(String type, String body) {
        this.type = type;
        this.body = body.strip();
    }

    public String getType() {
        return type;
    }

    /** The whole block, BEGIN and END lines each on a line of their own. */
    public String getContent() {
        return "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
    }

    public byte[] decode() {
        return Base64.getMimeDecoder().decode(body);
    }
}
