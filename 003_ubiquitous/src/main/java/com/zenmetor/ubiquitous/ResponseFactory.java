/*
 * Implements ExchangeFactory by picking the client type from the overload called. A host and API
 * key give a LoginTCClient, an added application id gives a LoginTCApplicationClient, and a host
 * alone gives a LoginTCClient2.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCClient;
import com.zenmetor.client.LoginTCClient2;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;

final class ResponseFactory implements ExchangeFactory {
	public LoginTCClient createExchange(final String host, final String apiKey, final HttpProxy httpProxy, final HttpTrust httpTrust) {
		return new LoginTCClient(host, apiKey, httpProxy, httpTrust);
	}
	/**
	 * Only the parameter count separates this from the first overload, so swapping applicationId
	 * and apiKey would still compile.
	 */
	public LoginTCApplicationClient createExchange(final String host, final String applicationId, final String apiKey, final HttpProxy httpProxy, final HttpTrust httpTrust) {
		return new LoginTCApplicationClient(host, applicationId, apiKey, httpProxy, httpTrust) ;
	}
	public LoginTCClient2 createExchange(final String host, final HttpProxy httpProxy, final HttpTrust httpTrust) {
		return new LoginTCClient2(host, httpProxy, httpTrust);
	}
}
