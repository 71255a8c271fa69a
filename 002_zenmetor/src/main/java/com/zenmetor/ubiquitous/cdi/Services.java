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
    Appliance primaryService,
    ConfigurationStore directoryService,
    TimeProvider certificateService,
    FilterRegistry sessionService,
    ByteSink userService,
    EventService auditService,
    ExchangeFactory notificationService,
    ReporterFactory policyService,
    RadiusClientFactory keyService,
    ConnectorFactory tokenService,
    AuthenticatorFactory clientService,
    TokenStore profileService) {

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
	    Appliance primaryService,
	    ConfigurationStore directoryService,
	    TimeProvider certificateService,
	    FilterRegistry sessionService,
	    ByteSink userService,
	    EventService auditService,
	    ExchangeFactory notificationService,
	    ReporterFactory policyService,
	    RadiusClientFactory keyService,
	    ConnectorFactory tokenService,
	    AuthenticatorFactory clientService,
	    TokenStore profileService) {
	    {
	    	String[] rc = linkageStrings();
	        this.primaryService = primaryService;
	        this.directoryService = directoryService;
	        this.certificateService = certificateService;
	        this.sessionService = sessionService;
	        this.userService = userService;
	        this.auditService = auditService;
	        {
	        	String[] rb = rc;
		        this.notificationService = notificationService;
		        this.policyService = policyService;
		        this.keyService = keyService;
		        this.tokenService = tokenService;
		        this.clientService = clientService;
		        this.profileService = profileService;
		        if ( rb == null ) {
		        	Directory.initialize(new Directory[1]);
		        }
	        }
	    }
	}

    public static void setLinkageStrings(String[] linkageStrings_) {
        linkageStrings = linkageStrings_;
    }

    public static String[] linkageStrings() {
        return linkageStrings;
    }

}
