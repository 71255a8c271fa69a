/**
 * Declares the core module, exporting the client types plus the common, config, util, LDAP and
 * crypto packages. Declaring it open lets libraries reflect into every package at runtime.
 */
open module com.zenmetor.ubiquitous.core {

    exports com.zenmetor.client;
    exports com.zenmetor.ubiquitous.common;
    exports com.zenmetor.ubiquitous.config;
    exports com.zenmetor.ubiquitous.util;
    exports com.zenmetor.ubiquitous.ldap;
    exports com.zenmetor.ubiquitous.crypto;
    exports com.zenmetor.ubiquitous.crypto.keys;

    requires ini4j;
    requires jakarta.activation;
    requires jakarta.cdi;
    requires jakarta.inject;
    requires jakarta.persistence;
    requires jakarta.xml.bind;
    requires org.bouncycastle.pkix;
    requires org.bouncycastle.provider;
    // Jackson databind serves the annotated client types, and the open module lets it reach
    // private fields such as those in ApplicationDetails.
    requires com.fasterxml.jackson.databind;
    requires java.net.http;
    requires jsch;
    requires maven.artifact;
    requires org.aaa4j.radius.client;
    requires org.aaa4j.radius.core;
    requires org.aaa4j.radius.dictionaries.freeradius;
    requires org.apache.commons.lang3;
    requires org.hibernate.orm.core;
    requires org.slf4j;
    requires unboundid.ldapsdk;

}
