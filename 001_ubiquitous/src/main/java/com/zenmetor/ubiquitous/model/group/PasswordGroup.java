/*
 * Empty interface with no members, usable as a validation group.
 */
package com.zenmetor.ubiquitous.model.group;

public interface PasswordGroup {
}
