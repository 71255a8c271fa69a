package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;

public class Message implements ConfigItem {
    @XmlElement(name = "message")
    private final String message;

    private Message() {
        this.message = null;
    }

    public Message(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
