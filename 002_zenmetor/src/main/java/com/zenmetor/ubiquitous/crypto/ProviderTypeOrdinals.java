/*
 * Maps each ProviderType ordinal to a case number: MSAD gets 1 and every other constant keeps 0.
 */
package com.zenmetor.ubiquitous.crypto;

import com.zenmetor.ubiquitous.config.ProviderType;

class ProviderTypeOrdinals {
  static final int[] ordinalMap = new int[ProviderType.values().length];

  static {
    // If ProviderType lacks MSAD at runtime, the NoSuchFieldError is swallowed and the table stays
    // all zeros.
    try {
      ordinalMap[ProviderType.MSAD.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
  }
}
