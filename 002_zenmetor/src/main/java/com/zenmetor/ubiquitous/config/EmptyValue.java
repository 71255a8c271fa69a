/*
 * A stateless ConfigValue mapped to an element named anonymous; XmlAccessType.NONE binds no
 * members.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "anonymous")
@XmlRootElement(name = "anonymous")
@XmlAccessorType(XmlAccessType.NONE)
public final class EmptyValue implements ConfigValue {
    @Override
    public boolean equals(Object other) {
        boolean opt = UbiquitousConfiguration.isOptimized();
        if (!opt && other == this) return true;
        if (!opt && !(other instanceof EmptyValue)) return false;
        return other instanceof EmptyValue;
    }
}
