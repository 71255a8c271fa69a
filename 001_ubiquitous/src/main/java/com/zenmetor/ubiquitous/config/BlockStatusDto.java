package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.server.BlockStatus;

import java.time.Instant;
import java.util.TimeZone;

public class BlockStatusDto implements ApiModel {
	
	public String ipAddress;

	@JsonProperty("tsBlockedUntil")
	public RelativeTimeDto tsBlockedUntilDto;
	
	public Long numBlocks;
	
	public static BlockStatusDto fromBlockStatus(
			final BlockStatus blockStatus,
			final Instant baseInstant,
			final TimeZone tz) {
		BlockStatusDto blockStatusDto = new BlockStatusDto();
		blockStatusDto.ipAddress = blockStatus.getIpAddress();
		blockStatusDto.tsBlockedUntilDto = RelativeTimeDto.newInstance(
				Instant.ofEpochMilli(blockStatus.getBlockedUntil().toEpochMilli()), baseInstant, tz);
		blockStatusDto.numBlocks = blockStatus.getNumBlocks();
		return blockStatusDto;
	}

}
