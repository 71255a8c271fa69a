package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.config.validation.GroupsOnProxyDto;
import com.zenmetor.ubiquitous.api.config.validation.ProxyDtoConstraint;
import com.zenmetor.ubiquitous.api.config.validation.ValidHost;
import com.zenmetor.ubiquitous.api.config.validation.ValidPort;
import com.zenmetor.ubiquitous.api.config.groups.HttpProxyCreateGroup;
import com.zenmetor.ubiquitous.api.config.groups.HttpProxyValidationGroup;
import com.zenmetor.ubiquitous.model.ApiKeyConfig;
import com.zenmetor.ubiquitous.model.HttpProxyConfiguration;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

@ProxyDtoConstraint(groups = HttpProxyCreateGroup.class)
@GroupsOnProxyDto(groups = HttpProxyValidationGroup.class)
public class ProxyDto implements ApiModel {
	
	private static final Integer DEFAULT_PORT = 3128;
	
	@JsonInclude
	@NotBlank(groups = HttpProxyCreateGroup.class, message = "Proxy Host is required")
	@ValidHost(groups = HttpProxyCreateGroup.class, message = "Proxy Host must be a valid hostname or IPv4 address")
	public String host;
	
	@ValidPort(groups = HttpProxyCreateGroup.class, message = "Port must be a valid number")
	public Integer port;
	
	@Pattern(groups = HttpProxyCreateGroup.class, regexp = ".*\\S+.*", message = "Username must not be empty")
	public String username;
	
	@Pattern(groups = HttpProxyCreateGroup.class, regexp = ".*\\S+.*", message = "Password must not be empty")
	public String password;
	
	public ProxyDto() {
	}
	
	@JsonCreator
	public ProxyDto(
			@JsonProperty("host") final String host,
			@JsonProperty("port") final Integer port,
			@JsonProperty("username") final String username,
			@JsonProperty("password") final String password) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}
	
	public static ProxyDto fromConfiguration(final HttpProxyConfiguration conf) {
		ProxyDto dto = new ProxyDto();
		dto.host = conf.getHost();
		dto.port = conf.getPort();
		dto.username = conf.getUsername();

		// The password is never copied back from the configuration.
		dto.password = null;
		
		return dto;
	}
	
	public HttpProxyConfiguration toNewConfiguration() {
		ApiKeyConfig passwordConfig = (password != null) ? new ApiKeyConfig(password) : null;
		Integer configPort = (port == null) ? DEFAULT_PORT : port;

		return new HttpProxyConfiguration(host, configPort, username, passwordConfig);
	}
	
	public HttpProxyConfiguration toExistingConfiguration(final HttpProxyConfiguration existingConf) {
		String mode = DirectoryConfiguration.getMode();

		ApiKeyConfig passwordConfig = (password != null) ? new ApiKeyConfig(password) : null;

		if (existingConf != null) {
			if (mode != null) {
				passwordConfig = (username != null) ? new ApiKeyConfig(password) : existingConf.getPassword();
			} else if (username != null) {
				// Without a new password the stored one is kept.
				passwordConfig = (password != null) ? new ApiKeyConfig(password) : existingConf.getPassword();
			}
		}

		Integer configPort = (port == null) ? DEFAULT_PORT : port;

		return new HttpProxyConfiguration(host, configPort, username, passwordConfig);
	}
	
}
