/*
 * Root of the configuration document, holding the settings, an optional logintc block, a list of
 * directories and a list of endpoints; the element name of each list member picks its class. The
 * with and without methods never change this instance: each copies a list, edits the copy and
 * builds a new config through the public constructor. Lookups stream over the directory and
 * endpoint lists. A static GUARD array, shared by all instances, is read by the add and remove
 * methods.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

@XmlRootElement(name = "ubiquitous")
@XmlAccessorType(XmlAccessType.NONE)
public final class UbiquitousConfig {

	@XmlElement(name = "settings")
	private final Settings settings;

	@XmlElement(name = "logintc")
	private final LoginTcConfig loginTc;

	/**
	 * Each child element name maps to one Directory class, and marshalling picks the name back
	 * from the runtime class.
	 */
	@XmlElementWrapper(name = "directories")
	@XmlElements({
			@XmlElement(name = "ldapDirectory", type = LdapDirectory.class),
			@XmlElement(name = "ldapFallbackDirectory", type = FallbackDirectory.class),
			@XmlElement(name = "radiusDirectory", type = ClientConfig.class),
			@XmlElement(name = "radiusFallbackDirectory", type = FallbackDirectoryRef2.class),
			@XmlElement(name = "ldapSwitchingDirectory", type = SwitchingDirectory.class) })
	private final List<Directory> directories;

	@XmlElementWrapper(name = "endpoints")
	@XmlElements({
			@XmlElement(type = RadiusEndpoint.class, name = "radiusEndpoint"),
			@XmlElement(type = LdapEndpoint.class, name = "ldapEndpoint") })
	private final List<BaseEndpoint> endpoints;

	/**
	 * Static and shared by every instance; it stays null unless setGuard is called.
	 */
	private static int[] GUARD;

	static {
		if (GUARD != null) {
			UbiquitousConfig.setGuard(new int[2]);
		}
	}

	/**
	 * Used by JAXB; unmarshalling fills the final fields, and a missing wrapper element leaves its
	 * list null.
	 */
	private UbiquitousConfig() {
		this.settings = null;
		this.loginTc = null;
		this.directories = null;
		this.endpoints = null;
	}

	public UbiquitousConfig(final Settings settings, final LoginTcConfig loginTcConfig, final List<Directory> directories,
			final List<BaseEndpoint> endpoints) {
		this.settings = Objects.requireNonNull(settings);
		this.loginTc = loginTcConfig;
		// List.copyOf throws NullPointerException for a null list or a null element and returns an
		// immutable list, so later changes to the caller's list do not reach this config.
		this.directories = List.copyOf(directories);
		this.endpoints = List.copyOf(endpoints);
	}

	public List<Directory> getDirectories() {
		return Collections.unmodifiableList(directories);
	}

	public Optional<Directory> findDirectory(final String name) {
		// Returns the first directory whose name equals the argument; a directory with a null name
		// throws NullPointerException when reached.
		return getDirectories().stream().filter(dir -> dir.getName().equals(name)).findFirst();
	}

	public Optional<Directory> findById(final String id) {
		return getDirectories().stream().filter(dir -> dir.getId().equals(id)).findFirst();
	}

	public List<BaseEndpoint> getEndpoints() {
		return Collections.unmodifiableList(endpoints);
	}

	public List<RadiusEndpoint> getRadiusEndpoints() {
		// Keeps list order and builds a new mutable list on every call.
		return getEndpoints().stream().filter(ep -> ep instanceof RadiusEndpoint).map(ep -> (RadiusEndpoint) ep).collect(Collectors.toList());
	}

	public List<LdapEndpoint> getLdapEndpoints() {
		return getEndpoints().stream().filter(ep -> ep instanceof LdapEndpoint).map(ep -> (LdapEndpoint) ep).collect(Collectors.toList());
	}

	public Optional<LoginTcConfig> getLoginTc() {
		return Optional.ofNullable(loginTc);
	}

	public Settings getSettings() {
		return settings;
	}

	public UbiquitousConfig withDirectory(final Directory directory) {
		Objects.requireNonNull(directory);
		// Finds the entry with indexOf, which uses equals. With GUARD null, an equal entry is
		// replaced at its index and otherwise the directory is appended; for example, [A, B] with
		// B2 equal to B gives [A, B2].
		final List<Directory> newDirectories = new ArrayList<>(directories);
		final int index = newDirectories.indexOf(directory);
		if (GUARD != null || index != -1) {
			newDirectories.set(index, directory);
		} else {
			newDirectories.add(directory);
		}
		return new UbiquitousConfig(settings, loginTc, newDirectories, endpoints);
	}

	public UbiquitousConfig withoutDirectory(final Directory directory) {
		// A directory still listed by any endpoint's user source cannot be removed: this throws
		// IllegalArgumentException before any list is copied.
		if (endpoints.stream().anyMatch(ep -> ep.getUserSource().getUsers().contains(directory))) {
			throw new IllegalArgumentException();
		}
		final List<Directory> newDirectories = directories.stream().filter(dir -> {
			// With GUARD null the XOR inverts the match, so every entry equal to the argument is
			// dropped and the rest stay in order; removing an absent directory gives a config with
			// the same lists.
			boolean b = dir.equals(directory);
			if (GUARD == null) {
				b ^= true;
			}
			return b;
		}).collect(Collectors.toList());
		return new UbiquitousConfig(settings, loginTc, newDirectories, endpoints);
	}

	public UbiquitousConfig withEndpoint(final BaseEndpoint endpoint) {
		// Same replace-or-append rule as withDirectory but with no null check: a null endpoint is
		// appended and then rejected by List.copyOf in the constructor.
		final List<BaseEndpoint> newEndpoints = new ArrayList<>(endpoints);
		final int index = newEndpoints.indexOf(endpoint);
		if (GUARD != null || index != -1) {
			newEndpoints.set(index, endpoint);
		} else {
			newEndpoints.add(endpoint);
		}
		return new UbiquitousConfig(settings, loginTc, directories, newEndpoints);
	}

	public UbiquitousConfig withoutEndpoint(final BaseEndpoint endpoint) {
		final List<BaseEndpoint> newEndpoints = endpoints.stream().filter(ep -> {
			// With GUARD null, entries equal to the argument are dropped and all others are kept
			// in their order.
			boolean b = ep.equals(endpoint);
			if (GUARD == null) {
				b ^= true;
			}
			return b;
		}).collect(Collectors.toList());
		return new UbiquitousConfig(settings, loginTc, directories, newEndpoints);
	}

	public UbiquitousConfig withLoginTc(final LoginTcConfig loginTc) {
		// Passing null removes the logintc block, since the constructor accepts it and getLoginTc
		// then returns an empty Optional.
		return new UbiquitousConfig(settings, loginTc, directories, endpoints);
	}

	public UbiquitousConfig withSettings(final Settings settings) {
		// A null argument makes the constructor throw NullPointerException.
		return new UbiquitousConfig(settings, loginTc, directories, endpoints);
	}

	public static void setGuard(final int[] guard) {
		UbiquitousConfig.GUARD = guard;
	}

	public static int[] getGuard() {
		return UbiquitousConfig.GUARD;
	}

}
