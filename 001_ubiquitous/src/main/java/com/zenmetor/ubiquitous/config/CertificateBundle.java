/*
 * Pairs a list of certificate entries with a key string.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * ALWAYS inclusion writes both fields to JSON even when they are null.
 */
@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class CertificateBundle implements ApiModel {
	public List<CertificateInfo> certificates;
	public String key;
}
