/*
 * Name/value pair for a static attribute, built either from two strings or from a KeyValue config
 * entry.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.api.model.constraints.ValidName;
import com.zenmetor.ubiquitous.config.KeyValue;

import jakarta.validation.constraints.NotNull;

public class StaticAttribute {
    /**
     * Both constraints run only in the ChallengeCreateChecks and ChallengeGroup validation groups.
     */
    @ValidName(message = "Static attribute name is invalid", groups = { ChallengeCreateChecks.class, ChallengeGroup.class })
    public String name;

    @NotNull(message = "Static attribute value is required", groups = { ChallengeCreateChecks.class, ChallengeGroup.class })
    public String value;

    /**
     * Stores the arguments without checks, so nulls stay until validation runs.
     */
    public static StaticAttribute with(final String name, final String value) {
        final StaticAttribute staticAttribute = new StaticAttribute();
        staticAttribute.name = name;
        staticAttribute.value = value;
        return staticAttribute;
    }

    /**
     * A null config throws NullPointerException; otherwise its name and value are copied
     * unchanged.
     */
    public static StaticAttribute fromConfiguration(final KeyValue config) {
        final StaticAttribute attribute = new StaticAttribute();
        attribute.name = config.getName();
        attribute.value = config.getValue();
        return attribute;
    }
}
