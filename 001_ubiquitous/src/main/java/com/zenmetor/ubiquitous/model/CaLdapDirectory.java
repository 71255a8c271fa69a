/*
 * Id-and-name summary of an LDAP directory, built either by Jackson through the property
 * constructor or from a configuration LdapDirectory.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.config.LdapDirectory;

@JsonInclude(value = JsonInclude.Include.ALWAYS)
public class CaLdapDirectory implements ConfigEntity {
    public String id;
    public String name;

    public CaLdapDirectory() {
    }

    @JsonCreator
    public CaLdapDirectory(@JsonProperty("id") String id,
                           @JsonProperty("name") String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies only the id and name. A null argument throws NullPointerException, because its
     * getters are called directly.
     */
    public static CaLdapDirectory fromConfiguration(LdapDirectory configuration) {
        CaLdapDirectory caldapDirectory = new CaLdapDirectory();
        caldapDirectory.id = configuration.getId();
        caldapDirectory.name = configuration.getName();
        return caldapDirectory;
    }
}
