/*
 * Maps the ordinal of each AuthResult constant to a fixed code from 1 to 4, indexed by ordinal;
 * any slot that is not assigned stays 0.
 */
package com.zenmetor.ubiquitous.radius2;

import com.zenmetor.ubiquitous.service.AuthResult;

class ResultOrdinals {
    static final int[] ordinalMap = new int[AuthResult.values().length];
    static {
        // Each assignment has its own catch, so a missing constant leaves its slot 0 without
        // skipping the assignments after it.
        try {
            ordinalMap[AuthResult.APPROVED.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
            try {
                ordinalMap[AuthResult.FAILED.ordinal()] = 2;
            } catch (NoSuchFieldError ex) {}
                try {
                    ordinalMap[AuthResult.TIMED_OUT.ordinal()] = 3;
                } catch (NoSuchFieldError ex) {}
                    try {
                        ordinalMap[AuthResult.INCONCLUSIVE.ordinal()] = 4;
                    } catch (NoSuchFieldError ex) {}
    }
}
