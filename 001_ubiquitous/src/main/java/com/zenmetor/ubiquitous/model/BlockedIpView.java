/*
 * Shapes a blocking lease into a JSON view holding the blocked address, a block-expiry timestamp
 * formatted against a base instant in a time zone, and the failure count.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.ldap.Lease;

import java.time.Instant;
import java.util.TimeZone;

public class BlockedIpView implements ConfigEntity {
	
	public String ipAddress;

	@JsonProperty("tsBlockedUntil")
	public FormattedTimestamp tsBlockedUntilDto;
	
	public Long numBlocks;
	
	public static BlockedIpView fromBlockStatus(
			final Lease blockStatus,
			final Instant baseInstant,
			final TimeZone tz) {
		BlockedIpView blockStatusDto = new BlockedIpView();
		// The address is taken from the lease's nonce and the count from its failures.
		blockStatusDto.ipAddress = blockStatus.nonce();
		// Rebuilding the instant from epoch milliseconds drops any precision below one
		// millisecond.
		blockStatusDto.tsBlockedUntilDto = FormattedTimestamp.newInstance(
				Instant.ofEpochMilli(blockStatus.expiresAt().toEpochMilli()), baseInstant, tz);
		blockStatusDto.numBlocks = blockStatus.failures();
		return blockStatusDto;
	}

}
