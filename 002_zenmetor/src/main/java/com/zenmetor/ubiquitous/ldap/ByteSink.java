/*
 * Callback that receives bytes one array at a time.
 */
package com.zenmetor.ubiquitous.ldap;

public interface ByteSink {

	public void write(final byte[] b);

}
