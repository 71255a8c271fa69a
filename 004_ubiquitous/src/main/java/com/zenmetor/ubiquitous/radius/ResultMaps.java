/*
 * Two int tables indexed by ordinal, one entry per AuthOutcome or AuthResult constant. Only the
 * constants named in the static block get nonzero values. Every other entry stays 0, for example
 * SUCCESS in outcomeOrdinals.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.ubiquitous.appliance.AuthResult;

final class ResultMaps {
    static final int[] outcomeOrdinals = new int[AuthOutcome.values().length];
    static final int[] resultOrdinals = new int[AuthResult.values().length];

    static {
        outcomeOrdinals[AuthOutcome.INCONCLUSIVE.ordinal()] = 1;
        outcomeOrdinals[AuthOutcome.FAILURE.ordinal()] = 2;
        resultOrdinals[AuthResult.APPROVED.ordinal()] = 1;
        resultOrdinals[AuthResult.FAILED.ordinal()] = 2;
        resultOrdinals[AuthResult.TIMED_OUT.ordinal()] = 3;
        resultOrdinals[AuthResult.INCONCLUSIVE.ordinal()] = 4;
    }

    private ResultMaps() {
    }
}
