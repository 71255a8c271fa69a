/*
 * Carries the capability flags plus lists of RADIUS directories, RADIUS endpoints and LDAP
 * directory summaries, which Jackson reads and writes. Jackson builds instances through the
 * annotated constructor, taking each property by name. The no-argument constructor leaves every
 * flag false and every list empty.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class AppCapabilities implements ConfigEntity {
    public boolean serverHttps;
    public boolean serverRadiusTls;
    public boolean serverLdaps;

    /**
     * List.of() gives immutable lists, so on an instance from the no-argument constructor, adding
     * to a list throws UnsupportedOperationException; assign a new list instead.
     */
    public List<RadiusDirectory> clientRadiusDirectories = List.of();
    public List<RadiusEndpoint> clientRadiusEndpoints = List.of();

    public List<CaLdapDirectory> caLdapDirectories = List.of();
    public List<RadiusDirectory> caRadiusDirectories = List.of();
    public boolean caLogintcApiHost;
    public boolean caLogintcServices;

    public AppCapabilities() {
    }

    @JsonCreator
    public AppCapabilities(@JsonProperty("serverHttps") boolean serverHttps,
                           @JsonProperty("serverRadiusTls") boolean serverRadiusTls,
                           @JsonProperty("serverLdaps") boolean serverLdaps,
                           @JsonProperty("clientRadiusDirectories") List<RadiusDirectory> clientRadiusDirectories,
                           @JsonProperty("clientRadiusEndpoints") List<RadiusEndpoint> clientRadiusEndpoints,
                           @JsonProperty("caLdapDirectories") List<CaLdapDirectory> caLdapDirectories,
                           @JsonProperty("caRadiusDirectories") List<RadiusDirectory> caRadiusDirectories,
                           @JsonProperty("caLogintcApiHost") boolean caLogintcApiHost,
                           @JsonProperty("caLogintcServices") boolean caLogintcServices) {
        this.serverHttps = serverHttps;
        this.serverRadiusTls = serverRadiusTls;
        this.serverLdaps = serverLdaps;
        // The annotated constructor stores whatever it is given, so a property missing from the
        // JSON leaves that list null here rather than at the empty default.
        this.clientRadiusDirectories = clientRadiusDirectories;
        this.clientRadiusEndpoints = clientRadiusEndpoints;
        this.caLdapDirectories = caLdapDirectories;
        this.caRadiusDirectories = caRadiusDirectories;
        this.caLogintcApiHost = caLogintcApiHost;
        this.caLogintcServices = caLogintcServices;
    }
}
