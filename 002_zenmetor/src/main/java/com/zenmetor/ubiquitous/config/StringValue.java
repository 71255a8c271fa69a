/*
 * Wraps one string that JAXB writes as the enclosing element's text content.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlValue;

final class StringValue {
    @XmlValue
    final String value;

    private StringValue() { this.value = null; }
    StringValue(String value) { this.value = value; }
}
