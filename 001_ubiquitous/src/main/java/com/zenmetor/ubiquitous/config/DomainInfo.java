/*
 * Plain holder for a domain's id, name and image strings.
 */
package com.zenmetor.ubiquitous.config;

public class DomainInfo implements ApiModel {
	public String id;
	public String name;
	public String image;
}
