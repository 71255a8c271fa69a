package com.zenmetor.ubiquitous.appliance;

public enum AuthResult {
	APPROVED,
	FAILED,
	TIMED_OUT,
	INCONCLUSIVE
}
