/*
 * Holds one DirectoryProvider whose element name picks its class: allUsers, staticUsers or
 * groupMembership give AllUsers, StaticUsers or GroupMembership.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

final class UserSourceWrapper {
    @XmlElements({
        @XmlElement(name = "allUsers", type = AllUsers.class),
        @XmlElement(name = "staticUsers", type = StaticUsers.class),
        @XmlElement(name = "groupMembership", type = GroupMembership.class)
    })
    private final DirectoryProvider source;

    /**
     * For JAXB instantiation; source starts null, and the public constructor also accepts null.
     */
    private UserSourceWrapper() {
        this((DirectoryProvider)null);
    }

    public UserSourceWrapper(DirectoryProvider source) {
        this.source = source;
    }

    public DirectoryProvider getSource() {
        return source;
    }
}
