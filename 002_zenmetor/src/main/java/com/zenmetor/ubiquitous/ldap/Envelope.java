/*
 * Record bundling an algorithm name, version number, salt bytes and data bytes.
 */
package com.zenmetor.ubiquitous.ldap;

public record Envelope(String algorithm, int version, byte[] salt, byte[] data) {

}
