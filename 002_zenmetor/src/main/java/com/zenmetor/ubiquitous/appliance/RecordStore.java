/*
 * Store of LimitState records, addressed by a ClientConfig2 and a username. find returns one
 * record if present, findAll returns the records for a config, and add, update, remove and revoke
 * change them.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.ClientConfig2;

import java.util.Collection;
import java.util.Optional;

public interface RecordStore {

	public Optional<LimitState> find(final ClientConfig2 settings, final String username);

	public void add(final ClientConfig2 settings, final String username);

	public void update(final ClientConfig2 settings, final String username);

	public void remove(final ClientConfig2 settings, final String username);

	public void revoke(final ClientConfig2 settings, final String username);

	public Collection<LimitState> findAll(final ClientConfig2 settings);

}
