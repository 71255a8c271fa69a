/*
 * JSON model of server and client-side settings: three server flags, four lists of directory or
 * endpoint references, and two flags prefixed ca. Jackson builds it through the nine-argument
 * constructor, while the no-arg constructor gives a blank instance; every field is serialized even
 * when null.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class ServerConfig implements ApiModel {
    public boolean serverHttps;
    public boolean serverRadiusTls;
    public boolean serverLdaps;

    public List<DirectoryReference> clientRadiusDirectories;
    public List<RadiusEndpoint> clientRadiusEndpoints;
    public List<LdapDirectory2> caLdapDirectories;
    public List<DirectoryReference> caRadiusDirectories;
    public boolean caLogintcApiHost;
    public boolean caLogintcServices;

    /**
     * All booleans start false and every list starts as an immutable empty List.of(), so adding to
     * one throws UnsupportedOperationException until the list is replaced.
     */
    public ServerConfig(
    ) {
        this.clientRadiusDirectories = List.of();
        this.clientRadiusEndpoints = List.of();
        this.caLdapDirectories = List.of();
        this.caRadiusDirectories = List.of();
    }

    /**
     * Stores each list as received without copying; under Jackson's default settings an absent
     * list key arrives as null rather than empty, and an absent boolean arrives as false.
     */
    @JsonCreator
    public ServerConfig(
        @JsonProperty(value="serverHttps") final boolean serverHttps,
        @JsonProperty(value="serverRadiusTls") final boolean serverRadiusTls,
        @JsonProperty(value="serverLdaps") final boolean serverLdaps,
        @JsonProperty(value="clientRadiusDirectories") final List<DirectoryReference> clientRadiusDirectories,
        @JsonProperty(value="clientRadiusEndpoints") final List<RadiusEndpoint> clientRadiusEndpoints,
        @JsonProperty(value="caLdapDirectories") final List<LdapDirectory2> caLdapDirectories,
        @JsonProperty(value="caRadiusDirectories") final List<DirectoryReference> caRadiusDirectories,
        @JsonProperty(value="caLogintcApiHost") final boolean caLogintcApiHost,
        @JsonProperty(value="caLogintcServices") final boolean caLogintcServices
    ) {
        this.serverHttps = serverHttps;
        this.serverRadiusTls = serverRadiusTls;
        this.serverLdaps = serverLdaps;
        this.clientRadiusDirectories = clientRadiusDirectories;
        this.clientRadiusEndpoints = clientRadiusEndpoints;
        this.caLdapDirectories = caLdapDirectories;
        this.caRadiusDirectories = caRadiusDirectories;
        this.caLogintcApiHost = caLogintcApiHost;
        this.caLogintcServices = caLogintcServices;
    }

}
