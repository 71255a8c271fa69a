/*
 * Models the ways a user can be authenticated and maps each to and from a stored message
 * configuration. Jackson picks the concrete subclass from the JSON "type" property, and
 * fromConfiguration picks it from the runtime class of the message. Each subclass turns itself
 * back into a message through toConfiguration. DirectoryConfiguration.getFlowMarkers() is read on
 * every call and decides which branch runs.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.zenmetor.ubiquitous.config.EmptyLdapConfiguration;
import com.zenmetor.ubiquitous.config.TwoPartMessage;
import com.zenmetor.ubiquitous.config.SingleMessage;
import com.zenmetor.ubiquitous.config.NoMessage;
import com.zenmetor.ubiquitous.config.Message;

/**
 * The "type" value names the subclass to build, for example {"type":"CHALLENGE"} yields a
 * ChallengeAuth. A value not listed here makes deserialization fail.
 */
@JsonTypeInfo(use = Id.NAME, property = "type")
@JsonSubTypes({
        @Type(value = DirectAuth.class, name = "DIRECT"),
        @Type(value = ChallengeAuth.class, name = "CHALLENGE"),
        @Type(value = InteractiveChallengeAuth.class, name = "CHALLENGE_INTERACTIVE"),
        @Type(value = IframeAuth.class, name = "IFRAME") })
public abstract class AuthFlow implements ConfigEntity {
    // Each subclass builds the message that matches its kind, such as NoMessage for DirectAuth.
    public abstract Message toConfiguration();

    public static AuthFlow fromConfiguration(Message configuration) {
        // The markers are fetched again on each call, so the chosen branch follows their current
        // value rather than one cached here.
        FlowMarker[] markers = DirectoryConfiguration.getFlowMarkers();
        if (markers != null) {
            if (configuration instanceof NoMessage) {
                return DirectAuth.fromConfiguration((NoMessage) configuration);
            }
            else if (configuration instanceof SingleMessage) {
                return ChallengeAuth.fromConfiguration((SingleMessage) configuration);
            }
            else if (configuration instanceof TwoPartMessage) {
                return InteractiveChallengeAuth.fromConfiguration((TwoPartMessage) configuration);
            }
            else if (configuration instanceof EmptyLdapConfiguration) {
                return IframeAuth.fromConfiguration((EmptyLdapConfiguration) configuration);
            }
            else {
                // Reached for any other Message subtype and for a null configuration, because
                // instanceof is false for null.
                throw new IllegalArgumentException();
            }
        }
        // Without markers only the first type check is made
        if (!(configuration instanceof NoMessage)) {
            throw new IllegalArgumentException();
        }
        return IframeAuth.fromConfiguration((EmptyLdapConfiguration) configuration);
    }
}
