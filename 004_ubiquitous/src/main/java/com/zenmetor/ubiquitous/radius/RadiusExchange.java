/*
 * Holds a session's fixed name together with one optional RADIUS attribute and a list of
 * attributes. The list starts empty rather than null, and getAttribute wraps the single attribute
 * in an Optional, so callers need no null check.
 */
package com.zenmetor.ubiquitous.radius;

import java.util.List;
import java.util.Optional;

import org.aaa4j.radius.core.attribute.Attribute;

public class RadiusExchange {

    private final String name;
    private Attribute<?> attribute;
    private List<Attribute<?>> attributes;

    protected RadiusExchange(String name) {
        this.name = name;
        this.attributes = List.of();
    }

    public String getName() {
        return name;
    }

    public Optional<Attribute<?>> getAttribute() {
        return Optional.ofNullable(attribute);
    }

    public void setAttribute(Attribute<?> attribute) {
        this.attribute = attribute;
    }

    public List<Attribute<?>> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute<?>> attributes) {
        this.attributes = attributes;
    }
}
