package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.zenmetor.ubiquitous.config.ConfigSource;
import com.zenmetor.ubiquitous.config.ChallengeInteractiveEndpoint;
import com.zenmetor.ubiquitous.config.ChallengeConfiguration;
import com.zenmetor.ubiquitous.config.DirectConfiguration;
import com.zenmetor.ubiquitous.config.AuthConfiguration;

@JsonTypeInfo(use = Id.NAME, property = "type")
@JsonSubTypes({
        @Type(value = DirectAuth.class, name = "DIRECT"),
        @Type(value = ChallengeAuth.class, name = "CHALLENGE"),
        @Type(value = InteractiveChallengeAuth.class, name = "CHALLENGE_INTERACTIVE"),
        @Type(value = IframeAuth.class, name = "IFRAME") })
public abstract class AuthFlow implements ConfigEntity {
    public abstract AuthConfiguration toConfiguration();

    public static AuthFlow fromConfiguration(AuthConfiguration configuration) {
        FlowMarker[] markers = DirectoryConfiguration.getFlowMarkers();
        if (markers != null) {
            if (configuration instanceof DirectConfiguration) {
                return DirectAuth.fromConfiguration((DirectConfiguration) configuration);
            }
            else if (configuration instanceof ChallengeConfiguration) {
                return ChallengeAuth.fromConfiguration((ChallengeConfiguration) configuration);
            }
            else if (configuration instanceof ChallengeInteractiveEndpoint) {
                return InteractiveChallengeAuth.fromConfiguration((ChallengeInteractiveEndpoint) configuration);
            }
            else if (configuration instanceof ConfigSource) {
                return IframeAuth.fromConfiguration((ConfigSource) configuration);
            }
            else {
                throw new IllegalArgumentException();
            }
        }
        // Without markers only the first type check is made
        if (!(configuration instanceof DirectConfiguration)) {
            throw new IllegalArgumentException();
        }
        return IframeAuth.fromConfiguration((ConfigSource) configuration);
    }
}
