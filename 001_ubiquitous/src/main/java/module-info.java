/**
 * Declares the administration module, which needs Jetty (servlet, HTTP/2, ALPN), RESTEasy with
 * Jackson and multipart, Jakarta CDI, persistence and validation, Flyway, RADIUS client libraries
 * and the project's core and authentication modules. As an open module, all of its packages allow
 * deep reflection at runtime.
 */
open module com.zenmetor.ubiquitous.administration {
    requires org.eclipse.jetty.ee11.servlet;
    requires org.eclipse.jetty.ee11.webapp;
    requires org.eclipse.jetty.server;
    requires jakarta.ws.rs;
    requires jakarta.activation;
    requires org.apache.commons.io;
    requires org.apache.commons.lang3;
    requires com.fasterxml.jackson.databind;
    requires jakarta.el;
    requires jakarta.persistence;
    requires flyway.core;
    requires org.slf4j;
    requires com.zenmetor.ubiquitous.core;

    requires org.apache.commons.net;
    requires org.eclipse.jetty.util;
    requires resteasy.core;
    requires resteasy.core.spi;
    requires org.eclipse.jetty.http;
    requires maven.artifact;
    requires resteasy.multipart.provider;
    requires resteasy.jackson2.provider;

    // Only the admin package is exported for compile-time access, which makes EmbeddedServer
    // usable from other modules.
    exports com.zenmetor.ubiquitous.admin;
    requires com.fasterxml.jackson.annotation;
    requires com.zenmetor.ubiquitous.authentication;
    requires jakarta.validation;
    requires org.eclipse.jetty.alpn.server;
    requires org.bouncycastle.provider;
    requires com.google.i18n.phonenumbers.libphonenumber;
    requires jakarta.annotation;
    requires org.eclipse.jetty.http2.server;
    requires com.auth0.jwt;

    requires org.hibernate.orm.core;

    requires org.aaa4j.radius.client;
    requires org.aaa4j.radius.core;
    requires org.aaa4j.radius.dictionaries.freeradius;
    requires jakarta.inject;
    requires jakarta.cdi;
}
