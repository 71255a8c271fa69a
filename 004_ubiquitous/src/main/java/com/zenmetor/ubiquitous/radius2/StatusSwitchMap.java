/*
 * Maps each AuthDecision constant's ordinal to a case number from 1 to 4 in a static initializer,
 * so a switch can branch on a fixed number. Each assignment has its own try, so a constant missing
 * at run time leaves its slot unset without stopping class loading.
 */
package com.zenmetor.ubiquitous.radius2;

import com.zenmetor.ubiquitous.core.AuthDecision;

// Ordinal lookup table used by switches over AuthDecision
class StatusSwitchMap {

    /**
     * Sized from values().length so every ordinal is a valid index; a slot no assignment fills
     * stays 0, which matches none of the numbered cases.
     */
    static final int[] ordinalMap = new int[AuthDecision.values().length];

    static {
        try {
            StatusSwitchMap.ordinalMap[AuthDecision.APPROVED.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored) {
        }
        try {
            StatusSwitchMap.ordinalMap[AuthDecision.FAILED.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored) {
        }
        try {
            StatusSwitchMap.ordinalMap[AuthDecision.TIMED_OUT.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored) {
        }
        try {
            StatusSwitchMap.ordinalMap[AuthDecision.INCONCLUSIVE.ordinal()] = 4;
        }
        catch (NoSuchFieldError ignored) {
        }
    }
}
