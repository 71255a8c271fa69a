/*
 * Fixed ValidationResult constructed with true; it carries no other data.
 */
package com.zenmetor.ubiquitous.config;

public final class SuccessResponse extends ValidationResult {
    public SuccessResponse() {
        super(true);
    }
}
