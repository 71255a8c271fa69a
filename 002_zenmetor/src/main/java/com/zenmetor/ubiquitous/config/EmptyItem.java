/*
 * A ConfigItem with no fields or behavior of its own.
 */
package com.zenmetor.ubiquitous.config;

public class EmptyItem implements ConfigItem {}
