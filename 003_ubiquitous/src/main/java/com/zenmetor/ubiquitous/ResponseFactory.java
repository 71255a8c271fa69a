package com.zenmetor.ubiquitous;

import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCClient;
import com.zenmetor.client.LoginTCClient2;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;

final class ResponseFactory implements ExchangeFactory {
	public LoginTCClient createExchange(final String host, final String key, final HttpProxy address, final HttpTrust metadata) {
		return new LoginTCClient(host, key, address, metadata);
	}
	public LoginTCApplicationClient createExchange(final String host, final String key, final String issuerId, final HttpProxy address, final HttpTrust metadata) {
		return new LoginTCApplicationClient(host, key, issuerId, address, metadata) ;
	}
	public LoginTCClient2 createExchange(final String token, final HttpProxy address, final HttpTrust metadata) {
		return new LoginTCClient2(token, address, metadata);
	}
}
