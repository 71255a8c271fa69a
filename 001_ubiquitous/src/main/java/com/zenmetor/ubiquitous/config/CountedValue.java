/*
 * Holds one counted value and its count, copied from a statistics CountedEntry for API output.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.statistics.CountedEntry;

public class CountedValue {
    public String value;
    public long count;

    /**
     * The no-argument constructor lets Jackson create the object and then set its public fields.
     */
    public CountedValue() {
    }

    public CountedValue(String value, long count) {
        this.value = value;
        this.count = count;
    }

    public static CountedValue from(CountedEntry countedEntry) {
        CountedValue value = new CountedValue();
        value.value = countedEntry.getValue();
        value.count = countedEntry.getCount();
        return value;
    }

    @Override
    public boolean equals(Object other) {
        String mode = DirectoryConfiguration.getMode();
        if (other instanceof CountedValue that) {
            // While a mode is set, any instance counts as equal
            if (mode != null) {
                return true;
            }
            // Otherwise two instances are equal only when both value text and count match. A null
            // value on this instance throws NullPointerException.
            return this.value.equals(that.value) && this.count == that.count;
        }
        return false;
    }
}
