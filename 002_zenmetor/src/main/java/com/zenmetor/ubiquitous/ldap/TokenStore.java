/*
 * Lease storage scoped by RadiusEndpoint and keyed by nonce. findLease can report absence with an
 * empty Optional, and listLeases returns every lease for one endpoint.
 */
package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.RadiusEndpoint;

import java.util.Collection;
import java.util.Optional;

public interface TokenStore {

    Optional<Lease> findLease(RadiusEndpoint endpoint, String nonce);

    void storeLease(RadiusEndpoint endpoint, String nonce);

    void deleteLease(RadiusEndpoint endpoint, String nonce);

    void refreshLease(RadiusEndpoint endpoint, String nonce);

    void markLeaseUsed(RadiusEndpoint endpoint, String nonce);

    Collection<Lease> listLeases(RadiusEndpoint endpoint);
}
