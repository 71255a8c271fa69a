package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCClient;
import com.zenmetor.client.LoginTCClient2;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;

/**
 * Abstract factory for API clients.
 * 
 */
public interface ExchangeFactory {
    /**
     * Create an API client.
     * 
     * @param url      API endpoint
     * @param token    access token
     * @param proxy    HTTP proxy configuration
     * @param security HTTP security configuration
     * @return a configured client instance
     */
    LoginTCClient createExchange(String url, String token, HttpProxy proxy, HttpTrust security);

    /**
     * Create an API client.
     * 
     * @param url      API endpoint
     * @param client   client name
     * @param secret   access key
     * @param proxy    HTTP proxy configuration
     * @param security HTTP security configuration
     * @return a configured client instance
     */
    LoginTCApplicationClient createExchange(String url, String client, String secret, HttpProxy proxy, HttpTrust security);

    /**
     * Create an API client.
     * 
     * @param url      API endpoint
     * @param proxy    HTTP proxy configuration
     * @param security HTTP security configuration
     * @return a configured client instance
     */
    LoginTCClient2 createExchange(String url, HttpProxy proxy, HttpTrust security);
}
