package com.zenmetor.ubiquitous.a.c;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to create a filter that checks if the appliance was registered.
 *
 * Annotating either a controller or a controller method means that the method
 * will not be allowed to execute unless the appliance was registered. If it was not,
 * then a 409 status code is returned.
 *
 * Marking an endpoint with this annotation will make sure that the endpoint is only
 * used when the appliance registration configuration exist. Endpoints that do not
 * rely on this configuration to function must avoid this check.
 *
 * @see RequiresApplianceFilter
 */
@NameBinding
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresAppliance { }
