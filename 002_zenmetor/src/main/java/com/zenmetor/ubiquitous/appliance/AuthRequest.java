/*
 * Carries the mutable state of one authentication request: the endpoint profile it arrived on,
 * credentials, challenge state, outcome flags and RADIUS attribute lists. Scalar fields stay null
 * until set and are read back through Optional getters. The five attribute lists start as empty
 * immutable lists. Several accessors are second names for the same field, so a write through one
 * name is visible through the other; for example, setBindType and getFlag both use credential. The
 * class does no validation and no synchronization.
 */
package com.zenmetor.ubiquitous.appliance;

import com.zenmetor.ubiquitous.config.BaseEndpoint;
import com.zenmetor.ubiquitous.config.RadiusEndpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.aaa4j.radius.core.attribute.Attribute;

public final class AuthRequest {
	private final BaseEndpoint profile;
	private String username;
	private String password;
	private String clientAddress;
	private String callingStation;
	private BindType credential;
	private byte[] token;
	private byte[] state;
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
	private List<Attribute<?>> requestAttributes;
	private String loginName;
	private String headerUser;
	private String addressAttributeName;
	private String clientIp;
	private String numberChallenge;
	private String passcode;
	private boolean eap;
	private boolean eapIdentity;
	private boolean allowListed;
	private boolean unauthenticatedSignin;
	private boolean passthrough;
	private boolean existingState;

	/**
	 * profile is stored without a null check; getClientConfig later assumes it is a
	 * RadiusEndpoint.
	 */
	public AuthRequest(BaseEndpoint profile) {
		this.profile = profile;
		this.attributes = List.of();
		this.replyAttributes = List.of();
		this.proxyAttributes = List.of();
		this.stateAttributes = List.of();
		this.requestAttributes = List.of();
	}

	public BaseEndpoint getProfile() {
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

	public Optional<BindType> getCredential() {
		return Optional.ofNullable(this.credential);
	}

	public void setCredential(BindType credential) {
		this.credential = credential;
	}

	/**
	 * The Optional wraps the stored array itself, so a caller changing its bytes changes this
	 * request's token.
	 */
	public Optional<byte[]> getToken() {
		return Optional.ofNullable(this.token);
	}

	public void setToken(byte[] token) {
		this.token = token;
	}

	public Optional<byte[]> getState() {
		return Optional.ofNullable(this.state);
	}

	public void setState(byte[] state) {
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

	/**
	 * Backed by message, which getChallengeMessage also returns, so a reply message and a
	 * challenge message cannot differ.
	 */
	public Optional<String> getReplyMessage() {
		return Optional.ofNullable(this.message);
	}

	public void setReplyMessage(String message) {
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

	/**
	 * unmodifiableList wraps the caller's list as a read-only view and throws NullPointerException
	 * for null; later changes the caller makes to that list still show through getAttributes and
	 * getAcceptAttributes.
	 */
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

	/**
	 * Returns the list stored by setProxyStateAttributes; the getter and setter use different
	 * names for proxyAttributes.
	 */
	public List<Attribute<?>> getProxiedAttributes() {
		return this.proxyAttributes;
	}

	public void setProxyStateAttributes(List<Attribute<?>> proxyAttributes) {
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

	/**
	 * Casts the profile on every call, so it throws ClassCastException when the profile is not a
	 * RadiusEndpoint and returns null if the profile is null.
	 */
	public RadiusEndpoint getClientConfig() {
		return (RadiusEndpoint) this.profile;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/**
	 * Writes the same loginName field as setLoginName, so whichever is called last wins.
	 */
	public void setOriginalUsername(String loginName) {
		this.loginName = loginName;
	}

	/**
	 * Alias of getCredential; setBindType and setCredential both write this value.
	 */
	public Optional<BindType> getFlag() {
		return getCredential();
	}

	public void setBindType(BindType bindType) {
		this.credential = bindType;
	}

	/**
	 * Alias of getState: the challenge state is the same byte array as the state value.
	 */
	public Optional<byte[]> getChallengeState() {
		return getState();
	}

	public Optional<String> getChallengeMessage() {
		return getReplyMessage();
	}

	public void setEap(boolean eap) {
		this.eap = eap;
	}

	public void setEapIdentity(boolean eapIdentity) {
		this.eapIdentity = eapIdentity;
	}

	public void setHeaderUser(String headerUser) {
		this.headerUser = headerUser;
	}

	public void setAddressAttributeName(String addressAttributeName) {
		this.addressAttributeName = addressAttributeName;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	/**
	 * getContext and getTrackedAddress both read clientIp, not clientAddress, so their value comes
	 * only from setClientIp.
	 */
	public Optional<String> getContext() {
		return Optional.ofNullable(this.clientIp);
	}

	public void setAllowListed(boolean allowListed) {
		this.allowListed = allowListed;
	}

	public void setUnauthenticatedSignin(boolean unauthenticatedSignin) {
		this.unauthenticatedSignin = unauthenticatedSignin;
	}

	public Optional<String> getTrackedUser() {
		return Optional.ofNullable(this.username);
	}

	public Optional<String> getTrackedAddress() {
		return Optional.ofNullable(this.clientIp);
	}

	/**
	 * Reports the allowListed flag; isTrackingDisabled below likewise reports
	 * unauthenticatedSignin under a tracking-oriented name.
	 */
	public boolean isExemptFromTracking() {
		return this.allowListed;
	}

	public boolean isTrackingDisabled() {
		return this.unauthenticatedSignin;
	}

	/**
	 * Returns the list stored by setRequestAttributes.
	 */
	public List<Attribute<?>> getExtraAttributes() {
		return this.requestAttributes;
	}

	public void setRequestAttributes(List<Attribute<?>> requestAttributes) {
		this.requestAttributes = Collections.unmodifiableList(requestAttributes);
	}

	public Optional<Attribute<?>> getSessionAttribute() {
		return getAttribute();
	}

	public List<Attribute<?>> getAcceptAttributes() {
		return getAttributes();
	}

	/**
	 * Copies the current replies, appends and rewraps, so a list previously returned by
	 * getReplyAttributes keeps its old contents; a null attribute is accepted because ArrayList
	 * allows nulls.
	 */
	public void addReplyAttribute(Attribute<?> attribute) {
		final List<Attribute<?>> attributes = new ArrayList<>(this.replyAttributes);
		attributes.add(attribute);
		this.replyAttributes = Collections.unmodifiableList(attributes);
	}

	public void setPassthrough(boolean passthrough) {
		this.passthrough = passthrough;
	}

	public Optional<String> getNumberChallenge() {
		return Optional.ofNullable(this.numberChallenge);
	}

	public void setNumberChallenge(String numberChallenge) {
		this.numberChallenge = numberChallenge;
	}

	public Optional<String> getPasscode() {
		return Optional.ofNullable(this.passcode);
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	/**
	 * Reports the flag set by setExistingState.
	 */
	public boolean isAttemptRecorded() {
		return this.existingState;
	}

	public void setExistingState(boolean existingState) {
		this.existingState = existingState;
	}
}
