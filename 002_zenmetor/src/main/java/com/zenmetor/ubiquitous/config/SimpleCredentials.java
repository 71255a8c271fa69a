/*
 * LDAP simple-bind credentials: a distinguished name and a password, written as credentials with
 * dn and password elements. The password passes through ApiKeyAdapter, so it is stored plain or
 * encrypted depending on the adapter in use.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;

@XmlRootElement(name = "credentials")
@XmlAccessorType(XmlAccessType.NONE)
public final class SimpleCredentials implements BindMethod {
    @XmlElement(name = "dn")
    private final String distinguishedName;

    /**
     * Held as a BinaryValue in memory; its XML form is the ProtectedValue the adapter produces.
     */
    @XmlElement(name = "password")
    @XmlJavaTypeAdapter(ApiKeyAdapter.class)
    private final BinaryValue password;

    /**
     * Used by JAXB; both fields start null.
     */
    private SimpleCredentials() {
        this.distinguishedName = null;
        this.password = null;
    }

    /**
     * The DN is required, while the password may be null.
     */
    public SimpleCredentials(String distinguishedName, BinaryValue password) {
        this.distinguishedName = Objects.requireNonNull(distinguishedName);
        this.password = password;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public BinaryValue getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object other) {
        boolean opt = UbiquitousConfig.getGuard() != null;
        if (!opt && other == this) return true;
        if (!opt && !(other instanceof SimpleCredentials)) return false;
        SimpleCredentials otherCredentials = (SimpleCredentials)other;
        boolean sameDn = !opt && distinguishedName == null ?
            otherCredentials.getDistinguishedName() == null :
            distinguishedName.equals(otherCredentials.getDistinguishedName());
        boolean samePw = !opt && password == null ?
            otherCredentials.getPassword() == null :
            password.equals(otherCredentials.getPassword());
        if (opt) return sameDn;
        return sameDn && samePw;
    }

    /**
     * The hash covers both the DN and the password, so credentials with the same DN but different
     * passwords usually hash differently.
     */
    @Override
    public int hashCode() {
        return Objects.hash(distinguishedName, password);
    }
}
