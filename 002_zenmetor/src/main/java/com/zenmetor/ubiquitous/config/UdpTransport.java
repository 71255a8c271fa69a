/*
 * Component-less record marking the UDP transport, which has no settings.
 */
package com.zenmetor.ubiquitous.config;

public record UdpTransport() implements ServerTransport {

}
