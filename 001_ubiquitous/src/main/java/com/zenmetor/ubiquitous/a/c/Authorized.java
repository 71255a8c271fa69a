package com.zenmetor.ubiquitous.a.c;

import jakarta.ws.rs.NameBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to create a filter that authorizes a given resource.
 *
 * Annotating either a controller or a controller method means that the method
 * will not be allowed to execute unless the user is authorized. If the user is not authorized,
 * then a 401 status code is returned.
 *
 * Authorization means being able to produce a session user.
 *
 * @see AuthorizationFilter
 */
@NameBinding
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Authorized { }
