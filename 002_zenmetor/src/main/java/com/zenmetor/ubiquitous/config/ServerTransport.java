/*
 * Sealed marker type whose only implementations are UdpTransport and TlsTransport.
 */
package com.zenmetor.ubiquitous.config;

public sealed interface ServerTransport permits UdpTransport, TlsTransport {

}
