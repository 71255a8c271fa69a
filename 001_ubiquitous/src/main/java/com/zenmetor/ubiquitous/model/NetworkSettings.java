/*
 * Groups the HTTP proxy and HTTPS trust settings, built by Jackson through the property
 * constructor. @Valid cascades validation into each one that is present, and a null value is not
 * rejected.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;

public class NetworkSettings implements ConfigEntity {

    @Valid
    public HttpProxy httpProxy;

    @Valid
    public HttpsTrust httpsTrust;

    @JsonCreator
    public NetworkSettings(@JsonProperty("httpProxy") HttpProxy httpProxy,
                           @JsonProperty("httpsTrust") HttpsTrust httpsTrust) {
        this.httpProxy = httpProxy;
        this.httpsTrust = httpsTrust;
    }

}
