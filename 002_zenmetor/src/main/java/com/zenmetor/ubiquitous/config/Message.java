/*
 * Marker interface that declares no members for implementers.
 */
package com.zenmetor.ubiquitous.config;

public interface Message {

}
