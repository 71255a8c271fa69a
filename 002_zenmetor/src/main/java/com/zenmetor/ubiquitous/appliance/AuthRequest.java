package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.AuthProfile;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.aaa4j.radius.core.attribute.Attribute;

public final class AuthRequest {
	private final AuthProfile profile;
	private String username;
	private String password;
	private String clientAddress;
	private String callingStation;
	private Credential credential;
	private byte[] token;
	private String state;
	private String sessionKey;
	private String echo;
	private String prompt;
	private boolean finished;
	private boolean failed;
	private String code;
	private String message;
	private boolean authenticated;
	private boolean approved;
	private boolean encrypted;
	private boolean validated;
	private List<Attribute<?>> attributes;
	private List<Attribute<?>> replyAttributes;
	private Attribute<?> attribute;
	private List<Attribute<?>> proxyAttributes;
	private List<Attribute<?>> stateAttributes;

	public AuthRequest(AuthProfile profile) {
		this.profile = profile;
		this.attributes = List.of();
		this.replyAttributes = List.of();
		this.proxyAttributes = List.of();
		this.stateAttributes = List.of();
	}

	public AuthProfile getProfile() {
		return this.profile;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Optional<String> getClientAddress() {
		return Optional.ofNullable(this.clientAddress);
	}

	public void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}

	public Optional<String> getCallingStation() {
		return Optional.ofNullable(this.callingStation);
	}

	public void setCallingStation(String callingStation) {
		this.callingStation = callingStation;
	}

	public Optional<Credential> getCredential() {
		return Optional.ofNullable(this.credential);
	}

	public void setCredential(Credential credential) {
		this.credential = credential;
	}

	public Optional<byte[]> getToken() {
		return Optional.ofNullable(this.token);
	}

	public void setToken(byte[] token) {
		this.token = token;
	}

	public Optional<String> getState() {
		return Optional.ofNullable(this.state);
	}

	public void setState(String state) {
		this.state = state;
	}

	public Optional<String> getSessionKey() {
		return Optional.ofNullable(this.sessionKey);
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public Optional<String> getEcho() {
		return Optional.ofNullable(this.echo);
	}

	public void setEcho(String echo) {
		this.echo = echo;
	}

	public Optional<String> getPrompt() {
		return Optional.ofNullable(this.prompt);
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public Optional<String> getCode() {
		return Optional.ofNullable(this.code);
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Optional<String> getMessage() {
		return Optional.ofNullable(this.message);
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isAuthenticated() {
		return this.authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public boolean isApproved() {
		return this.approved;
	}

	public void setApproved(boolean approved) {
		this.approved = approved;
	}

	public List<Attribute<?>> getAttributes() {
		return this.attributes;
	}

	public void setAttributes(List<Attribute<?>> attributes) {
		this.attributes = Collections.unmodifiableList(attributes);
	}

	public List<Attribute<?>> getReplyAttributes() {
		return this.replyAttributes;
	}

	public void setReplyAttributes(List<Attribute<?>> replyAttributes) {
		this.replyAttributes = Collections.unmodifiableList(replyAttributes);
	}

	public Optional<Attribute<?>> getAttribute() {
		return Optional.ofNullable(this.attribute);
	}

	public void setAttribute(Attribute<?> attribute) {
		this.attribute = attribute;
	}

	public List<Attribute<?>> getProxyAttributes() {
		return this.proxyAttributes;
	}

	public void setProxyAttributes(List<Attribute<?>> proxyAttributes) {
		this.proxyAttributes = Collections.unmodifiableList(proxyAttributes);
	}

	public List<Attribute<?>> getStateAttributes() {
		return this.stateAttributes;
	}

	public void setStateAttributes(List<Attribute<?>> stateAttributes) {
		this.stateAttributes = Collections.unmodifiableList(stateAttributes);
	}

	public boolean isEncrypted() {
		return this.encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isValidated() {
		return this.validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	public boolean isFinished() {
		return this.finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isFailed() {
		return this.failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}
}
