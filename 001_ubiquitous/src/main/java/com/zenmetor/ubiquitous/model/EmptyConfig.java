/*
 * Declares a class with no fields or methods at all.
 */
package com.zenmetor.ubiquitous.model;

public class EmptyConfig {
}
