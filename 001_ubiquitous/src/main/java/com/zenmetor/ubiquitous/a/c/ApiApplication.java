package com.zenmetor.ubiquitous.a.c;

import com.zenmetor.ubiquitous.setup.DirectoryResource;
import com.zenmetor.ubiquitous.setup.EndpointResource;
import com.zenmetor.ubiquitous.setup.EndpointResource2;
import com.zenmetor.ubiquitous.setup.SessionResource;

import jakarta.ws.rs.core.Application;

import java.util.Set;

import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

/**
 * The admin REST API: RESTEasy creates each class through its CDI bridge, so the beans get their @Inject fields.
 */
public class ApiApplication extends Application {
	@Override
	public Set<Class<?>> getClasses() {
		return Set.of(
			ResteasyJackson2Provider.class,
			CsrfFilter.class,
			AuthorizationFilter.class,
			ConnectorSetupCompleteFilter.class,
			RequiresApplianceFilter.class,
			SessionResource.class,
			DirectoryResource.class,
			EndpointResource.class,
			EndpointResource2.class);
	}
}
