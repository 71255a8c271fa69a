package com.zenmetor.ubiquitous.config;

public final class UdpTransport implements ServerTransport {

}
