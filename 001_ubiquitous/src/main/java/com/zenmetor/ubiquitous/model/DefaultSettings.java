/*
 * A Result that is always constructed with true and carries no other data.
 */
package com.zenmetor.ubiquitous.model;

public final class DefaultSettings extends Result {

    public DefaultSettings() {
        super(true);
    }
}
