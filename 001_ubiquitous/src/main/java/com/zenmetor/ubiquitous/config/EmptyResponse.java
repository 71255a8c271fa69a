/*
 * Declares no fields or methods, so instances carry no data.
 */
package com.zenmetor.ubiquitous.config;

public class EmptyResponse {
}
