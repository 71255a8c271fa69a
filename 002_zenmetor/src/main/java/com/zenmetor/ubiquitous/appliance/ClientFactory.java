/*
 * Declares how three client kinds are built: a session from a user and password, a channel from a
 * base URL, an application token and a private key, and an account client from a base URL. Each
 * one also takes the account config and options.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.client.AccountClient;
import com.zenmetor.a.ApiClient;
import com.zenmetor.client.ApplicationClient;
import com.zenmetor.ubiquitous.config.AccountConfig;
import com.zenmetor.ubiquitous.config.Options;

public interface ClientFactory {
	ApiClient createSession(String user, String password, AccountConfig accountConfig, Options options);
	ApplicationClient createChannel(String baseUrl, String applicationToken, String privateKey, AccountConfig accountConfig, Options options);
	AccountClient createAccount(String baseUrl, AccountConfig accountConfig, Options options);
}
