/*
 * Mutable JSON request for choosing a phone, either by its last four digits or by automatic
 * selection, along with a username, locale, client IP and a deliverable type defaulted at class
 * initialization.
 */
package com.zenmetor.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PhoneSelectionRequest {

    /**
     * Set only by the static initializer and copied into each instance's deliverableOtpType by the
     * constructor.
     */
    private static final String DEFAULT_DELIVERABLE_OTP_TYPE;

    // Decoded once at class initialization.
    static {
        char[] chars = "".toCharArray();
        // Uses the same position-cycled XOR scheme as the OTP delivery request but with its own
        // masks and the constant 16; at index 3 the mask is 49, giving 16 ^ 49 = 33.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 87;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 75;
                    break;
                case 3:
                    mask = 49;
                    break;
                case 4:
                    mask = 112;
                    break;
                case 5:
                    mask = 108;
                    break;
                default:
                    mask = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (16 ^ mask));
        }
        DEFAULT_DELIVERABLE_OTP_TYPE = new String(chars).intern();
    }

    @JsonProperty
    public String username;

    @JsonProperty
    public String localeStr;

    @JsonProperty
    public String ipAddress;

    @JsonProperty
    public String lastFourDigits;

    /**
     * Boxed Boolean, so it can stay null and be told apart from an explicit false, unlike the
     * primitive flag in the authentication request.
     */
    @JsonProperty
    public Boolean autoSelect;

    @JsonProperty("deliverableOTPType")
    public String deliverableOtpType;

    /**
     * An instance built here, or by Jackson before setting fields, starts with the shared default.
     */
    public PhoneSelectionRequest() {
        this.deliverableOtpType = DEFAULT_DELIVERABLE_OTP_TYPE;
    }
}
