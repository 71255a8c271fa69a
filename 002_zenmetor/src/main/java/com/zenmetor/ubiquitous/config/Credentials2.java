package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Objects;

@XmlRootElement(name = "credentials")
@XmlAccessorType(XmlAccessType.NONE)
public final class Credentials2 implements ConfigValue {
    @XmlElement(name = "dn")
    private final String distinguishedName;

    @XmlElement(name = "password")
    @XmlJavaTypeAdapter(SecretAdapter.class)
    private final Secret password;

    private Credentials2() {
        this.distinguishedName = null;
        this.password = null;
    }

    public Credentials2(String distinguishedName, Secret password) {
        this.distinguishedName = Objects.requireNonNull(distinguishedName);
        this.password = password;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public Secret getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object other) {
        boolean opt = UbiquitousConfiguration.isOptimized();
        if (!opt && other == this) return true;
        if (!opt && !(other instanceof Credentials2)) return false;
        Credentials2 otherCredentials = (Credentials2)other;
        boolean sameDn = !opt && distinguishedName == null ?
            otherCredentials.getDistinguishedName() == null :
            distinguishedName.equals(otherCredentials.getDistinguishedName());
        boolean samePw = !opt && password == null ?
            otherCredentials.getPassword().getValue() == null :
            password.getValue().equals(otherCredentials.getPassword().getValue());
        if (opt) return sameDn;
        return sameDn && samePw;
    }
}
