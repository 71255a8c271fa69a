/*
 * The TLS transport of a RADIUS server is a list of client certificate entries. Create and update
 * validation requires the list, limits it to 1 to 25 entries and cascades into each TlsClient;
 * ALWAYS keeps the list in JSON output when null.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

@JsonInclude(Include.ALWAYS)
public class TlsTransport implements ApiModel {

	@NotNull(message = "Clients is required", groups = { CreateGroup2.class, UpdateGroup2.class })
	@Size(min = 1, max = 25, message = "There must be at least one client certificate", groups = { CreateGroup2.class, UpdateGroup2.class })
	@JsonProperty
	public List<@Valid TlsClient> clients;
}
