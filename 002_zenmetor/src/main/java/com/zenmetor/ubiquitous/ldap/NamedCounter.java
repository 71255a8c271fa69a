/*
 * Record pairing a name with a boxed Long value, which may be null.
 */
package com.zenmetor.ubiquitous.ldap;

public record NamedCounter(String name, Long value) {

}
