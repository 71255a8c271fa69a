/*
 * Class with no fields whose presence alone matters; RadiusOptions exposes it as an Optional udp
 * entry.
 */
package com.zenmetor.ubiquitous.config;

public final class DefaultRadiusOptions {

}
