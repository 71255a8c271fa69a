/*
 * Finds PEM blocks in text with one regular expression and returns them in order of appearance,
 * ignoring text between blocks.
 */
package com.zenmetor.ubiquitous.keyloader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PemParser {
    /**
     * DOTALL lets the lazy body span lines. The backreference makes END repeat the BEGIN label, so
     * mismatched labels are never paired into a block.
     */
    private static final Pattern BLOCK =
        Pattern.compile("-----BEGIN ([^-\\r\\n]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);

    public PemParser() {
    }

    public static List<PemBlock> parse(String text) {
        var blocks = new ArrayList<PemBlock>();
        Matcher matcher = BLOCK.matcher(text);
        while (matcher.find()) {
            // Group 1 is the label and group 2 the raw body, which PemBlock strips of surrounding
            // whitespace.
            blocks.add(new PemBlock(matcher.group(1), matcher.group(2)));
        }
        return blocks;
    }

    public static boolean isPemText(String text) {
        // True when at least one complete block is present.
        return BLOCK.matcher(text).find();
    }

    public boolean check(String text) {
        return isPemText(text);
    }
}
