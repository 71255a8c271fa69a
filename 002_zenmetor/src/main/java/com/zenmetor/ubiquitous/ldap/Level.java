/*
 * Three outcome levels: none, failure and success.
 */
package com.zenmetor.ubiquitous.ldap;

public enum Level {
    NONE, FAILURE, SUCCESS
}
