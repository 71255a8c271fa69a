/*
 * JPA entity recording one account event: its kind and the username it concerns, with id and
 * creation time held by the base entity.
 */
package com.zenmetor.ubiquitous.e;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.time.Instant;

@Entity
public class Event extends UbiquitousEntity {
    public enum Type {
        ATTEMPT,
        LOGIN,
        PASSTHROUGH,
        FAILED,
        IP_ADDRESS_BLOCK
    }

    /**
     * Stored by constant name, so reordering constants is harmless but renaming one breaks reading
     * rows that hold the old name.
     */
    @Enumerated(EnumType.STRING)
    private Type type;
    private String username;

    /**
     * No-argument constructor for JPA, which fills the fields on load.
     */
    protected Event() {

    }

    public Event(String id, Instant tsCreated, Type type, String username) {
        super(id, tsCreated);
        this.type = type;
        this.username = username;
    }
}
