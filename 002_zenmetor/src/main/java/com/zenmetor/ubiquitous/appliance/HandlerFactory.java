/*
 * Creates a ConfigImporter over a byte consumer for a named context.
 */
package com.zenmetor.ubiquitous.appliance;

public interface HandlerFactory {
	ConfigImporter createHandler(ByteConsumer stream, String context);
}
