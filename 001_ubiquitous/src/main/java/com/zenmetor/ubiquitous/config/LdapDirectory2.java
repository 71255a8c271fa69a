/*
 * Id-and-name summary of an LDAP directory for the JSON API. Jackson builds it through the
 * annotated constructor, or code builds it from an LdapConfiguration with fromConfiguration; every
 * field is serialized even when null.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.LdapConfiguration;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class LdapDirectory2 implements ApiModel {
    public String id;
    public String name;

    public LdapDirectory2() {
    }

    @JsonCreator
    public LdapDirectory2(@JsonProperty(value="id") final String id, @JsonProperty(value = "name") final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies only id and name from the configuration; a null directoryConfig throws
     * NullPointerException.
     */
    public static LdapDirectory2 fromConfiguration(final LdapConfiguration directoryConfig) {
        final LdapDirectory2 ldapDirectory = new LdapDirectory2();
        ldapDirectory.id = directoryConfig.getId();
        ldapDirectory.name = directoryConfig.getName();
        return ldapDirectory;
    }
}
