package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.api.config.validation.ValidAttributeName;
import com.zenmetor.ubiquitous.domain.StaticAttributeConfig;

import jakarta.validation.constraints.NotNull;

public class StaticAttribute {
    @ValidAttributeName(message = "Static attribute name is invalid", groups = { CreateGroup2.class, UpdateGroup2.class })
    public String name;

    @NotNull(message = "Static attribute value is required", groups = { CreateGroup2.class, UpdateGroup2.class })
    public String value;

    public static StaticAttribute with(final String name, final String value) {
        final StaticAttribute staticAttribute = new StaticAttribute();
        staticAttribute.name = name;
        staticAttribute.value = value;
        return staticAttribute;
    }

    public static StaticAttribute fromConfiguration(final StaticAttributeConfig config) {
        final StaticAttribute attribute = new StaticAttribute();
        attribute.name = config.getName();
        attribute.value = config.getValue();
        return attribute;
    }
}
