/*
 * Callback that is handed a CertificateBundle, the certificates together with their private key.
 */
package com.zenmetor.ubiquitous.appliance;

public interface KeyMaterialReceiver {

	public void receive(final CertificateBundle keyMaterial);

}
