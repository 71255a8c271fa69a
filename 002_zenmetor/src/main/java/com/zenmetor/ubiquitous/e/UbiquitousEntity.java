/*
 * JPA mapped base class giving subclasses a string id and a creation time stored as epoch
 * milliseconds, with equality decided by id and exact runtime class.
 */
package com.zenmetor.ubiquitous.e;

import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.time.Instant;
import java.util.Objects;

@MappedSuperclass
public class UbiquitousEntity {
    @Id
    private String id;
    private long tsCreated;

    public UbiquitousEntity() {

    }

    public UbiquitousEntity(String id, Instant tsCreated) {
        this.id = Objects.requireNonNull(id);
        // Stored at millisecond precision, so getCreatedInstant loses any finer part of the given
        // Instant.
        this.tsCreated = Objects.requireNonNull(tsCreated).toEpochMilli();
    }

    
    public Instant getCreatedInstant() {
        return Instant.ofEpochMilli(tsCreated);
    } 

    @Override
    public boolean equals(Object other) {
        // An entity without an id equals nothing, not even itself, and falls back to the identity
        // hash code.
        if (id == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if (!(other instanceof UbiquitousEntity)) {
            return false;
        }
        if (!getClass().equals(other.getClass())) {
            return false;
        }
        return id.equals(((UbiquitousEntity) other).id);
    }

    @Override
    public int hashCode() {
        if (id != null) {
            return id.hashCode();
        }

        return super.hashCode();
    }
}
