/*
 * Marks model classes as configuration entities; declares no methods.
 */
package com.zenmetor.ubiquitous.model;

public interface ConfigEntity {
}
