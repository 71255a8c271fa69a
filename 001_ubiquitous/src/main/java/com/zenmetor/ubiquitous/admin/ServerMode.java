/*
 * Two listening modes a server can be set to: plain HTTP or HTTPS.
 */
package com.zenmetor.ubiquitous.admin;

public enum ServerMode {
    HTTP, HTTPS
}
