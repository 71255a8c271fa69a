/*
 * Converts between the HTTP proxy settings exchanged as JSON and the stored proxy configuration.
 * fromConfiguration copies host, port and username out. toNewConfiguration and
 * toExistingConfiguration each build a fresh configuration object, filling a missing port with
 * 3128 and wrapping a supplied password in a BinaryValue. The update path reads the static
 * DirectoryConfiguration.getMode() to decide whether the stored password is kept.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.model.constraint.ValidHttpProxy;
import com.zenmetor.ubiquitous.model.constraint.ProxyDtoConstraint;
import com.zenmetor.ubiquitous.api.model.constraint.HostnameConstraint;
import com.zenmetor.ubiquitous.api.model.constraint.PortConstraint;
import com.zenmetor.ubiquitous.api.model.group.HttpProxyGroup;
import com.zenmetor.ubiquitous.api.model.group.HttpProxyValidationGroup;
import com.zenmetor.ubiquitous.config.BinaryValue;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

@ProxyDtoConstraint(groups = HttpProxyGroup.class)
@ValidHttpProxy(groups = HttpProxyValidationGroup.class)
public class HttpProxy implements ConfigEntity {
	
	/**
	 * Port used when the request leaves port null; for example, port null gives 3128 in the stored
	 * configuration.
	 */
	private static final Integer DEFAULT_PORT = 3128;
	
	@JsonInclude
	@NotBlank(groups = HttpProxyGroup.class, message = "Proxy Host is required")
	@HostnameConstraint(groups = HttpProxyGroup.class, message = "Proxy Host must be a valid hostname or IPv4 address")
	public String host;
	
	@PortConstraint(groups = HttpProxyGroup.class, message = "Port must be a valid number")
	public Integer port;
	
	@Pattern(groups = HttpProxyGroup.class, regexp = ".*\\S+.*", message = "Username must not be empty")
	public String username;
	
	@Pattern(groups = HttpProxyGroup.class, regexp = ".*\\S+.*", message = "Password must not be empty")
	public String password;
	
	public HttpProxy() {
	}
	
	@JsonCreator
	public HttpProxy(
			@JsonProperty("host") final String host,
			@JsonProperty("port") final Integer port,
			@JsonProperty("username") final String username,
			@JsonProperty("password") final String password) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}
	
	public static HttpProxy fromConfiguration(final com.zenmetor.ubiquitous.config.HttpProxy conf) {
		HttpProxy dto = new HttpProxy();
		dto.host = conf.getHost();
		dto.port = conf.getPort();
		dto.username = conf.getUsername();

		// The password is never copied back from the configuration.
		dto.password = null;
		
		return dto;
	}
	
	public com.zenmetor.ubiquitous.config.HttpProxy toNewConfiguration() {
		BinaryValue passwordConfig = (password != null) ? new BinaryValue(password) : null;
		Integer configPort = (port == null) ? DEFAULT_PORT : port;

		return new com.zenmetor.ubiquitous.config.HttpProxy(host, configPort, username, passwordConfig);
	}
	
	/**
	 * Password choice: with no existing configuration, only the request's password counts. With a
	 * mode set, a non-null username wraps the request password and a null username keeps the
	 * stored one. With no mode, a null username leaves the request password, possibly null, in
	 * place.
	 */
	public com.zenmetor.ubiquitous.config.HttpProxy toExistingConfiguration(final com.zenmetor.ubiquitous.config.HttpProxy existingConf) {
		String mode = DirectoryConfiguration.getMode();

		BinaryValue passwordConfig = (password != null) ? new BinaryValue(password) : null;

		if (existingConf != null) {
			if (mode != null) {
				passwordConfig = (username != null) ? new BinaryValue(password) : existingConf.getPassword();
			} else if (username != null) {
				// Without a new password the stored one is kept.
				passwordConfig = (password != null) ? new BinaryValue(password) : existingConf.getPassword();
			}
		}

		Integer configPort = (port == null) ? DEFAULT_PORT : port;

		return new com.zenmetor.ubiquitous.config.HttpProxy(host, configPort, username, passwordConfig);
	}
	
}
