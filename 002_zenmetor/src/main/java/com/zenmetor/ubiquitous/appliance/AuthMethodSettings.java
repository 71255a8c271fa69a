/*
 * Plain mutable holder of one AuthMethod per authentication mechanism, each public field starting
 * at AuthMethod.NONE until set.
 */
package com.zenmetor.ubiquitous.appliance;

public class AuthMethodSettings {
	public AuthMethod methodPap = AuthMethod.NONE;
	public AuthMethod methodChap = AuthMethod.NONE;
	public AuthMethod methodMsChap = AuthMethod.NONE;
	public AuthMethod methodEap = AuthMethod.NONE;
	public AuthMethod methodOtp = AuthMethod.NONE;
	public AuthMethod methodTotp = AuthMethod.NONE;
	public AuthMethod methodSms = AuthMethod.NONE;
}
