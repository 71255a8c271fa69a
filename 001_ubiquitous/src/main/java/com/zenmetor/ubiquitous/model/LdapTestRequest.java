/*
 * Plain JSON body holding a username and password, with no constraint annotations.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LdapTestRequest implements ConfigEntity {
	@JsonProperty
	public String username;

	@JsonProperty
	public String password;
}
