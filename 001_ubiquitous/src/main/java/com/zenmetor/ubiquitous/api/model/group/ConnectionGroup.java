package com.zenmetor.ubiquitous.api.model.group;

/**
 * Marker interface with no members, used as a validation group key.
 */
public interface ConnectionGroup {
}
