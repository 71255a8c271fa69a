/*
 * The three results a first-factor Authenticator can return.
 */
package com.zenmetor.ubiquitous.radius;

enum AuthOutcome {
    SUCCESS,
    FAILURE,
    INCONCLUSIVE
}
