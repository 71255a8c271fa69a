/*
 * Config item carrying two text messages, bound to primaryMessage and secondaryMessage elements.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.Objects;

public class DualMessage implements ConfigItem {
    @XmlElement(name = "primaryMessage")
    private final String primaryMessage;

    @XmlElement(name = "secondaryMessage")
    private final String secondaryMessage;

    /**
     * Used for JAXB instantiation; it leaves both fields null, while the public constructor
     * rejects null with NullPointerException.
     */
    private DualMessage() {
        this.primaryMessage = null;
        this.secondaryMessage = null;
    }

    public DualMessage(String primaryMessage, String secondaryMessage) {
        this.primaryMessage = Objects.requireNonNull(primaryMessage);
        this.secondaryMessage = Objects.requireNonNull(secondaryMessage);
    }

    public String getPrimaryMessage() {
        return primaryMessage;
    }

    public String getSecondaryMessage() {
        return secondaryMessage;
    }
}
