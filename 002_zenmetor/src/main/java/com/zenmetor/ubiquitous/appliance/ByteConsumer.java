package com.zenmetor.ubiquitous.appliance;

public interface ByteConsumer {

	public void write(final byte[] b);

}
