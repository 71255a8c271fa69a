/*
 * Message implementation with no state or behaviour of its own.
 */
package com.zenmetor.ubiquitous.config;

public class EmptyLdapConfiguration implements Message {

}
