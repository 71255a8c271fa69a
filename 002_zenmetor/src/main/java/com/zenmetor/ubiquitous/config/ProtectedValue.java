/*
 * JAXB type that pairs element text with a boolean "protected" attribute.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlValue;

class ProtectedValue {

    @XmlValue
    protected final String value;

    @XmlAttribute(name = "protected")
    protected final boolean protectedFlag;

    /**
     * JAXB uses this no-argument constructor and then fills the final fields reflectively. A
     * missing attribute leaves the flag false.
     */
    @SuppressWarnings("unused")
    private ProtectedValue() {
        this(null, false);
    }

    ProtectedValue(String value, boolean protectedFlag) {
        this.value = value;
        this.protectedFlag = protectedFlag;
    }

    public String getValue() {
        return value;
    }

    public boolean isProtected() {
        return protectedFlag;
    }

}
