/*
 * Five authentication method constants, from PUSH to PHONE_CALL.
 */
package com.zenmetor.client;

public enum AuthenticationMethod {
	PUSH,
	OTP,
	BYPASS_CODE,
	PASSCODE_GRID,
	PHONE_CALL
}
