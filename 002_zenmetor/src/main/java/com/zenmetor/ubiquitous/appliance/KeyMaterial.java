/*
 * Groups a name, an int size and two byte arrays.
 */
package com.zenmetor.ubiquitous.appliance;

public record KeyMaterial(String name, int size, byte[] first, byte[] second) {}
