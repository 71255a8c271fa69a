package com.zenmetor.ubiquitous.a.c;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to create a filter that checks if the connector setup was completed.
 *
 * Annotating either a controller or a controller method means that the method
 * will not be allowed to execute unless the connector setup was completed. If it was not,
 * then a 409 status code is returned.
 *
 * Marking an endpoint with this annotation will make sure that the endpoint is only used
 * when the required connector configuration is in place. Endpoints that are only used to
 * set the connector configuration need to avoid this check.
 *
 * @see ConnectorSetupCompleteFilter
 */
@NameBinding
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ConnectorSetupComplete { }
