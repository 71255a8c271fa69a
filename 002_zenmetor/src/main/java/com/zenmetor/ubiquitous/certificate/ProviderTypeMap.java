/*
 * Table from ProviderType ordinal to a switch case number: MSAD maps to 1, and every other
 * constant keeps the default 0.
 */
package com.zenmetor.ubiquitous.certificate;

import com.zenmetor.ubiquitous.config.ProviderType;

/**
 * Maps provider type ordinals to switch cases.
 *
 */
class ProviderTypeMap {
    static final int[] ordinalMap;
    static {
        ordinalMap = new int[ProviderType.values().length];
        try {
            ProviderTypeMap.ordinalMap[ProviderType.MSAD.ordinal()] = 1;
        } catch (NoSuchFieldError e) { }
    }
}
