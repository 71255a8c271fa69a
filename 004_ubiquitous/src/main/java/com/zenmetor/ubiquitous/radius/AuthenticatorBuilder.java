package com.zenmetor.ubiquitous.radius;

import com.zenmetor.api.Session;
import com.zenmetor.ubiquitous.config.AttributeSettings;
import com.zenmetor.ubiquitous.config.CredentialSettings;
import com.zenmetor.ubiquitous.config.FilterSettings;
import com.zenmetor.ubiquitous.config.ServerSettings;
import com.zenmetor.ubiquitous.core.SessionFactory;

final class AuthenticatorBuilder {
    private final SessionFactory builder;
    private final AttributeSettings attributeSettings;
    private final FilterSettings filterSettings;
    private final ServerSettings serverSettings;
    private final CredentialSettings credentialSettings;

    AuthenticatorBuilder(SessionFactory builder, AttributeSettings attributeSettings,
            FilterSettings filterSettings,
            ServerSettings serverSettings, CredentialSettings credentialSettings) {
        this.builder = builder;
        this.attributeSettings = attributeSettings;
        this.filterSettings = filterSettings;
        this.serverSettings = serverSettings;
        this.credentialSettings = credentialSettings;
    }

    Session build() {
        return builder.create(serverSettings.getAddress(), credentialSettings.getId(),
                credentialSettings.getSecret().getValue(), attributeSettings, filterSettings);
    }
}
