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

    private static volatile Services services;

    public static void setServices(Services services_) {
        services = services_;
    }

    @Produces
    /*package*/ Appliance producePrimaryService() {
        return services.primaryService();
    }

    @Produces
    /*package*/ ConfigurationStore produceDirectoryService() {
        return services.directoryService();
    }

    @Produces
    /* package */ TimeProvider produceCertificateService() {
        return services.certificateService();
    }

    @Produces
    /*package*/ FilterRegistry produceSessionService() {
        return services.sessionService();
    }

    @Produces
    /*package*/ ByteSink produceUserService() {
        return services.userService();
    }

    @Produces
    /*package*/ EventService produceAuditService() {
        return services.auditService();
    }

    @Produces
    /*package*/ ExchangeFactory produceNotificationService() {
        return services.notificationService();
    }

    @Produces
    /*package*/ ReporterFactory producePolicyService() {
        return services.policyService();
    }

    @Produces
    /*package*/ RadiusClientFactory produceKeyService() {
        return services.keyService();
    }

    @Produces
    /*package*/ ConnectorFactory produceTokenService() {
        return services.tokenService();
    }

    @Produces
    /*package*/ AuthenticatorFactory produceClientService() {
        return services.clientService();
    }

    @Produces
    /*package*/ TokenStore produceProfileService() {
        return services.profileService();
    }
}
