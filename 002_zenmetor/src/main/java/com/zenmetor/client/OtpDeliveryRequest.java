/*
 * Mutable JSON request for delivering a one-time code, carrying a username, locale, client IP and
 * a deliverable type whose default is set in the static initializer.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class OtpDeliveryRequest {

    /**
     * Assigned once by the static initializer below and applied to every new instance by the
     * constructor.
     */
    private static final String DEFAULT_DELIVERABLE_OTP_TYPE;

    // Decoded once at class initialization.
    static {
        char[] chars = "".toCharArray();
        // Each character is XORed with a mask picked by its position modulo 7, combined with the
        // constant 4; at index 8 the mask is 125, so that character is XORed with 4 ^ 125 = 121.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 93;
                    break;
                case 1:
                    mask = 125;
                    break;
                case 2:
                    mask = 72;
                    break;
                case 3:
                    mask = 112;
                    break;
                case 4:
                    mask = 27;
                    break;
                case 5:
                    mask = 53;
                    break;
                default:
                    mask = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (4 ^ mask));
        }
        // Interning means every instance's default refers to one canonical string.
        DEFAULT_DELIVERABLE_OTP_TYPE = new String(chars).intern();
    }

    @JsonProperty
    public String username;

    @JsonProperty
    public String localeStr;

    @JsonProperty
    public String ipAddress;

    /**
     * The Java field name differs in case from the JSON key deliverableOTPType, so the explicit
     * name keeps the JSON key.
     */
    @JsonProperty("deliverableOTPType")
    public String deliverableOtpType;

    /**
     * Jackson reads through this no-argument constructor, so input without deliverableOTPType
     * keeps the default, while input that sends it overwrites it.
     */
    public OtpDeliveryRequest() {
        this.deliverableOtpType = DEFAULT_DELIVERABLE_OTP_TYPE;
    }
}
