/*
 * Connectivity health result that adds an API host and a message to the inherited nominal flag.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ConnectivityHealth extends HealthStatus {

    @JsonProperty
    public String apiHost;

    @JsonProperty
    public String message;

    public ConnectivityHealth(boolean nominal, String apiHost, String message) {
        super(nominal);
        this.apiHost = apiHost;
        this.message = message;
    }

    /**
     * Jackson uses this two-argument constructor, so apiHost is never read from JSON and stays
     * null.
     */
    @JsonCreator
    public ConnectivityHealth(@JsonProperty("nominal") boolean nominal, @JsonProperty("message") String message) {
        super(nominal);
        this.message = message;
    }

}
