/*
 * Base health result holding a nominal flag, plus a static threshold shared by every instance.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class HealthStatus {

    @JsonProperty
    public boolean nominal;

    private static int threshold;

    static {
        if (thresholdCode() != 0) {
            setThreshold(70);
        }
    }

    @JsonCreator
    public HealthStatus(@JsonProperty("nominal") boolean nominal) {
        this.nominal = nominal;
    }

    public static void setThreshold(int threshold) {
        HealthStatus.threshold = threshold;
    }

    public static int getThreshold() {
        return threshold;
    }

    public static int thresholdCode() {
        if ((getThreshold() == 0)) {
            return '1';
        }
        return 0;
    }

}
