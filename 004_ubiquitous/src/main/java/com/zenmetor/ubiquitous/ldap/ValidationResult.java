/*
 * Holds the outcome of a DN string check as a validity flag plus message, and renders both through
 * a format string that a static initializer unmasks once, when the class loads.
 */
package com.zenmetor.ubiquitous.ldap;

/**
 * DN文字列のバリデーション結果を保持するクラス。
 */
public class ValidationResult {

    private static final String format;
    public final boolean valid;
    public final String message;

    // The format string is stored masked and unpacked when the class is loaded
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int salt;
            switch (index % 7) {
                case 0:
                    salt = 42;
                    break;
                case 1:
                    salt = 48;
                    break;
                case 2:
                    salt = 98;
                    break;
                case 3:
                    salt = 36;
                    break;
                case 4:
                    salt = 69;
                    break;
                case 5:
                    salt = 21;
                    break;
                default:
                    salt = 9;
                    break;
            }
            // Each char is XORed with 23 combined with a salt picked by index mod 7, so salts
            // repeat every seven chars; index 8 gives 8 mod 7 = 1 and uses 48.
            chars[index] = (char) (chars[index] ^ (23 ^ salt));
            index++;
        } while (index < chars.length);
        format = new String(chars).intern();
    }

    public ValidationResult(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }

    @Override
    public String toString() {
        // The flag fills the first format argument and the message the second.
        return String.format(format, valid, message);
    }
}
