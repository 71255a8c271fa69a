/*
 * Holds a username and password as plain public fields, with no checks.
 */
package com.zenmetor.ubiquitous.model;

public class Credentials implements ConfigEntity {
    public String username;
    public String password;
}
