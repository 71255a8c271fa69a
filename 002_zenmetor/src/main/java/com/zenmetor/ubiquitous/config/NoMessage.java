/*
 * Marker Message with no content; RadiusClient2 maps the direct element to it.
 */
package com.zenmetor.ubiquitous.config;

public class NoMessage implements Message {

}
