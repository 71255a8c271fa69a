package com.zenmetor.ubiquitous;

import com.zenmetor.api.ChallengeRequest;
import com.zenmetor.api.PushRequest;
import com.zenmetor.api.VerifyRequest;
import com.zenmetor.ubiquitous.model.Address;
import com.zenmetor.ubiquitous.model.Metadata;
import com.zenmetor.ubiquitous.service.ObjectFactory;

final class ResponseFactory implements ObjectFactory {
	public ChallengeRequest createChallengeRequest(final String host, final String key, final Address address, final Metadata metadata) {
		return new ChallengeRequest(host, key, address, metadata);
	}
	public VerifyRequest createVerifyRequest(final String host, final String key, final String issuerId, final Address address, final Metadata metadata) {
		return new VerifyRequest(host, key, issuerId, address, metadata) ;
	}
	public PushRequest createPushRequest(final String token, final Address address, final Metadata metadata) {
		return new PushRequest(token, address, metadata);
	}
}
