/*
 * Groups the twelve components that ServiceProducer hands out as CDI beans into one record, in the
 * form ServiceProducer.setServices accepts. All instances share a static String array,
 * linkageStrings, which the static initializer fills with a five-element array when it is null.
 * The canonical constructor assigns every component and then checks that array. Only when the
 * array has been set back to null through setLinkageStrings does construction also call
 * Directory.initialize with a one-element array.
 */
package com.zenmetor.ubiquitous.cdi;

import com.zenmetor.ubiquitous.appliance.EventService;
import com.zenmetor.ubiquitous.config.Directory;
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

public record Services (
    Appliance appliance,
    ConfigurationStore configurationStore,
    TimeProvider clock,
    FilterRegistry filterRegistry,
    ByteSink random,
    EventService eventService,
    ExchangeFactory exchangeFactory,
    ReporterFactory reporterFactory,
    RadiusClientFactory radiusClientFactory,
    ConnectorFactory connectorFactory,
    AuthenticatorFactory authenticatorFactory,
    TokenStore tokenStore) {

    private static String[] linkageStrings;

    static {
        {
        	String[] rc = linkageStrings();
        	if ( rc == null ) {
        		setLinkageStrings(new String[5]);
        	}
        }
    }

	public Services(
	    Appliance appliance,
	    ConfigurationStore configurationStore,
	    TimeProvider clock,
	    FilterRegistry filterRegistry,
	    ByteSink random,
	    EventService eventService,
	    ExchangeFactory exchangeFactory,
	    ReporterFactory reporterFactory,
	    RadiusClientFactory radiusClientFactory,
	    ConnectorFactory connectorFactory,
	    AuthenticatorFactory authenticatorFactory,
	    TokenStore tokenStore) {
	    {
	    	// The array is read before any component is assigned, so the null check below sees the
	    	// value current at the start of construction.
	    	String[] rc = linkageStrings();
	        this.appliance = appliance;
	        this.configurationStore = configurationStore;
	        this.clock = clock;
	        this.filterRegistry = filterRegistry;
	        this.random = random;
	        this.eventService = eventService;
	        {
	        	String[] rb = rc;
		        this.exchangeFactory = exchangeFactory;
		        this.reporterFactory = reporterFactory;
		        this.radiusClientFactory = radiusClientFactory;
		        this.connectorFactory = connectorFactory;
		        this.authenticatorFactory = authenticatorFactory;
		        this.tokenStore = tokenStore;
		        if ( rb == null ) {
		        	Directory.initialize(new Directory[1]);
		        }
	        }
	    }
	}

    /**
     * Setting the array to null makes each later Services construction call Directory.initialize.
     */
    public static void setLinkageStrings(String[] linkageStrings_) {
        linkageStrings = linkageStrings_;
    }

    public static String[] linkageStrings() {
        return linkageStrings;
    }

}
