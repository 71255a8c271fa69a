/*
 * Hands the JAX-RS runtime the full list of classes that make up the admin API: Jackson's JSON
 * provider for RESTEasy, the filter classes and the resource classes. A class left out of this set
 * is not registered by this method.
 */
package com.zenmetor.ubiquitous.a.c;

import com.zenmetor.ubiquitous.setup.ApplianceSettingsResource;
import com.zenmetor.ubiquitous.setup.ApplicationsResource;
import com.zenmetor.ubiquitous.setup.CertificateResource;
import com.zenmetor.ubiquitous.setup.ConnectorImportResource;
import com.zenmetor.ubiquitous.setup.ConnectorSetupResource;
import com.zenmetor.ubiquitous.setup.ConnectorStatusResource;
import com.zenmetor.ubiquitous.setup.DashboardResource;
import com.zenmetor.ubiquitous.setup.DirectoryResource;
import com.zenmetor.ubiquitous.setup.EndpointResource2;
import com.zenmetor.ubiquitous.setup.EndpointResource;
import com.zenmetor.ubiquitous.setup.LogResource;
import com.zenmetor.ubiquitous.setup.SessionResource;
import com.zenmetor.ubiquitous.setup.SetupSettingsResource;
import com.zenmetor.ubiquitous.setup.SupportResource;
import com.zenmetor.ubiquitous.setup.UpgradeResource;

import jakarta.ws.rs.core.Application;

import java.util.Set;

import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

/**
 * The admin REST API: RESTEasy creates each class through its CDI bridge, so the beans get their @Inject fields.
 */
public class ApiApplication extends Application {
	@Override
	public Set<Class<?>> getClasses() {
		// Set.of returns an unmodifiable set and throws IllegalArgumentException if a class is
		// listed twice, so a duplicated entry fails when the runtime calls getClasses. Its
		// iteration order is unspecified, so where a filter sits in this list sets no run order.
		return Set.of(
			ResteasyJackson2Provider.class,
			CsrfFilter.class,
			AuthorizationFilter.class,
			ConnectorSetupCompleteFilter.class,
			RequiresApplianceFilter.class,
			SessionResource.class,
			DirectoryResource.class,
			EndpointResource.class,
			EndpointResource2.class,
			ConnectorSetupResource.class,
			ConnectorStatusResource.class,
			ApplicationsResource.class,
			SetupSettingsResource.class,
			CertificateResource.class,
			ConnectorImportResource.class,
			DashboardResource.class,
			ApplianceSettingsResource.class,
			UpgradeResource.class,
			SupportResource.class,
			LogResource.class);
	}
}
