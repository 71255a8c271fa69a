package com.zenmetor.ubiquitous.appliance;

public interface ItemListener {

	public void enqueue(final ExpiryPolicy policy);

}
