/*
 * Assembles the API request for one RADIUS client and one request, using values fixed at
 * construction. Each call to buildRequest passes the client's id, the request key and the id of
 * the request's domain to the server configuration. It also passes the dictionary provider and
 * client factory, and the server configuration builds the request from these.
 */
package com.zenmetor.ubiquitous.radius;

import com.zenmetor.api.ApiRequest;
import com.zenmetor.ubiquitous.config.ClientFactory;
import com.zenmetor.ubiquitous.config.DictionaryProvider;
import com.zenmetor.ubiquitous.config.RadiusClient;
import com.zenmetor.ubiquitous.config.RequestInfo;
import com.zenmetor.ubiquitous.core.ServerConfig;

final class RadiusRequestFactory {

    private final ServerConfig serverConfig;
    private final DictionaryProvider dictionaryProvider;
    private final ClientFactory clientFactory;

    private final RadiusClient radiusClient;
    private final RequestInfo requestInfo;

    RadiusRequestFactory(
        final ServerConfig serverConfig, 
        final DictionaryProvider dictionaryProvider, 
        final ClientFactory clientFactory, 
        final RadiusClient radiusClient, 
        final RequestInfo requestInfo
    ) {
        this.serverConfig = serverConfig;
        this.dictionaryProvider = dictionaryProvider;
        this.clientFactory = clientFactory;
        this.radiusClient = radiusClient;
        this.requestInfo = requestInfo;
    }

    /**
     * requestInfo.getDomain() must return a domain, because its id is read here with no null
     * check.
     */
    ApiRequest buildRequest() {
        return this.serverConfig.createRequest(
            this.radiusClient.getId(), 
            requestInfo.getKey(), 
            requestInfo.getDomain().getId(), 
            dictionaryProvider, 
            clientFactory);
    }
}
