/*
 * Publishes each component of a statically held Services record as a CDI bean, with one producer
 * method per record accessor. Startup code stores the record with setServices, and every producer
 * then reads that shared field whenever the container asks for an instance. The producer methods
 * carry no scope, so each injection calls the method again and picks up whichever record is stored
 * at that moment. Until setServices has run, any injection of these types fails with a
 * NullPointerException from the accessor call.
 */
package com.zenmetor.ubiquitous.cdi;

import com.zenmetor.ubiquitous.appliance.EventService;
import com.zenmetor.ubiquitous.ldap.Appliance;
import com.zenmetor.ubiquitous.ldap.AuthenticatorFactory;
import com.zenmetor.ubiquitous.ldap.ByteSink;
import com.zenmetor.ubiquitous.ldap.ConfigurationStore;
import com.zenmetor.ubiquitous.ldap.ConnectorFactory;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;
import com.zenmetor.ubiquitous.ldap.FilterRegistry;
import com.zenmetor.ubiquitous.ldap.RadiusClientFactory;
import com.zenmetor.ubiquitous.ldap.ReporterFactory;
import com.zenmetor.ubiquitous.ldap.TimeProvider;
import com.zenmetor.ubiquitous.ldap.TokenStore;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;

@ApplicationScoped
public class ServiceProducer {

    /**
     * Volatile so that a record set on one thread is visible to producer calls made on container
     * threads.
     */
    private static volatile Services services;

    public static void setServices(Services services_) {
        services = services_;
    }

    @Produces
    /*package*/ Appliance produceAppliance() {
        return services.appliance();
    }

    @Produces
    /*package*/ ConfigurationStore produceConfigurationStore() {
        return services.configurationStore();
    }

    @Produces
    /* package */ TimeProvider produceClock() {
        return services.clock();
    }

    @Produces
    /*package*/ FilterRegistry produceFilterRegistry() {
        return services.filterRegistry();
    }

    @Produces
    /*package*/ ByteSink produceRandom() {
        return services.random();
    }

    @Produces
    /*package*/ EventService produceEventService() {
        return services.eventService();
    }

    @Produces
    /*package*/ ExchangeFactory produceExchangeFactory() {
        return services.exchangeFactory();
    }

    @Produces
    /*package*/ ReporterFactory produceReporterFactory() {
        return services.reporterFactory();
    }

    @Produces
    /*package*/ RadiusClientFactory produceRadiusClientFactory() {
        return services.radiusClientFactory();
    }

    @Produces
    /*package*/ ConnectorFactory produceConnectorFactory() {
        return services.connectorFactory();
    }

    @Produces
    /*package*/ AuthenticatorFactory produceAuthenticatorFactory() {
        return services.authenticatorFactory();
    }

    @Produces
    /*package*/ TokenStore produceTokenStore() {
        return services.tokenStore();
    }
}
