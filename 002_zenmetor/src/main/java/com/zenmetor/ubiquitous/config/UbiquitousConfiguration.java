/*
 * Immutable root of the ubiquitous XML document: settings, an optional logintc identity, a
 * directory list and an endpoint list. In each list, the element name chooses the concrete class.
 * The with and without methods never change the receiver. They copy a list, edit the copy and pass
 * it to the public constructor, which snapshots it again. A static optimized flag shared by every
 * instance is read by the list-editing methods and by EmptyValue.equals; the method comments
 * describe its default false value.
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

@XmlRootElement(name  = "ubiquitous")
@XmlAccessorType(XmlAccessType.NONE)
public final class UbiquitousConfiguration {

    @XmlElement(name = "settings")
    private final Settings settings;

    @XmlElement(name = "logintc")
    private final Identity logintc;

    /**
     * On reading, the element name picks the class, for example radiusDirectory yields
     * RadiusDirectory; on writing, the element's runtime class picks the name.
     */
    @XmlElementWrapper(name = "directories")
    @XmlElements({
        @XmlElement(name = "ldapDirectory", type = AuthConfig.class),
        @XmlElement(name = "ldapFallbackDirectory", type = LdapFallbackDirectory.class),
        @XmlElement(name = "radiusDirectory", type = RadiusDirectory.class),
        @XmlElement(name = "radiusFallbackDirectory", type = RadiusFallbackDirectory.class),
        @XmlElement(name = "ldapSwitchingDirectory", type = LdapSwitchingDirectory.class)
    })
    private final List<Directory> directories;

    /**
     * radiusEndpoint binds to ClientConfig2 and ldapEndpoint to LdapEndpoint, in both directions.
     */
    @XmlElementWrapper(name = "endpoints")
    @XmlElements({
        @XmlElement(name = "radiusEndpoint", type = ClientConfig2.class),
        @XmlElement(name = "ldapEndpoint", type = LdapEndpoint.class)
    })
    private final List<AuthProfile> endpoints;

    /**
     * Static, so setOptimized changes the behavior of every instance at once.
     */
    private static boolean optimized = false;

    static {
        if (optimized) optimized = true;
    }

    /**
     * For JAXB instantiation; all four fields start null.
     */
    private UbiquitousConfiguration() {
        this.settings = null;
        this.logintc = null;
        this.directories = null;
        this.endpoints = null;
    }

    /**
     * List.copyOf throws NullPointerException on a null list or null element, and it keeps an
     * unmodifiable snapshot, so later changes to the caller's lists do not show. settings is
     * required, but loginTc may be null.
     */
    public UbiquitousConfiguration(Settings settings, Identity loginTc, List<Directory> directories, List<AuthProfile> endpoints) {
        this.settings = Objects.requireNonNull(settings);
        this.logintc = loginTc;
        this.directories = List.copyOf(directories);
        this.endpoints = List.copyOf(endpoints);
    }

    /**
     * Get the list of all directories.
     * @return An unmodifiable list of directories.
     */
    public List<Directory> getDirectories() {
        // The wrapper blocks modification even when the list did not come from List.copyOf.
        return Collections.unmodifiableList(directories);
    }

    /**
     * Find a directory by id.
     * @param id Id of the directory.
     * @return Directory, or empty instance if not found.
     */
    public Optional<Directory> findDirectory(String id) {
        // Scans in list order, so with duplicate ids the first match wins. A null id finds
        // nothing, because String.equals(null) is false.
        return getDirectories().stream().filter(d -> d.getId().equals(id)).findFirst();
    }

    /**
     * Get the list of all authentication endpoints.
     * @return An unmodifiable list of endpoints.
     */
    public List<AuthProfile> getEndpoints() {
        return Collections.unmodifiableList(endpoints);
    }

    public List<ClientConfig2> getRadiusEndpoints() {
        // Builds a new list on every call, holding only the ClientConfig2 endpoints in their
        // original order.
        return getEndpoints().stream()
            .filter(e -> e instanceof ClientConfig2)
            .map(e -> (ClientConfig2)e)
            .collect(Collectors.toList());
    }

    public List<LdapEndpoint> getLdapEndpoints() {
        // Builds a new list on every call, holding only the LdapEndpoint endpoints in order.
        return getEndpoints().stream()
            .filter(e -> e instanceof LdapEndpoint)
            .map(e -> (LdapEndpoint)e)
            .collect(Collectors.toList());
    }

    public Optional<Identity> getLogintc() {
        // Empty when no logintc was given.
        return Optional.ofNullable(logintc);
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * With optimized false, an existing directory equal per Directory.equals is replaced in place;
     * otherwise the new one is appended. Example: [A(id a), B(id b)] plus a renamed B' with id b
     * gives [A, B']; adding C with id c gives [A, B, C].
     */
    public UbiquitousConfiguration withDirectory(Directory directory) {
        Objects.requireNonNull(directory);
        boolean opt = UbiquitousConfiguration.isOptimized();
        List<Directory> directoriesList = new ArrayList<>(directories);
        int index = directoriesList.indexOf(directory);
        if (!opt) {
            if (index != -1) directoriesList.set(index, directory);
            else directoriesList.add(directory);
        }
        if (opt) directoriesList.set(index, directory);
        return new UbiquitousConfiguration(settings, logintc, directoriesList, endpoints);
    }

    public UbiquitousConfiguration withoutDirectory(Directory directory) {
        // Throws IllegalArgumentException while any endpoint's directory provider still lists the
        // directory.
        if (endpoints.stream().anyMatch(e -> e.getDirectoryProvider().getDirectories().contains(directory))) {
            throw new IllegalArgumentException();
        }

        // With optimized false, this keeps every directory not equal to the argument, so all equal
        // entries go. A directory that is absent leaves the list unchanged.
        List<Directory> directoriesList = directories.stream()
            .filter(d -> UbiquitousConfiguration.isUnoptimized() ?
                !d.equals(directory) :
                d.equals(directory))
            .collect(Collectors.toList());

        return new UbiquitousConfiguration(settings, logintc, directoriesList, endpoints);
    }

    /**
     * Follows the same replace-or-append rule as withDirectory, using AuthProfile equality. A null
     * endpoint gets appended here, and then the constructor's List.copyOf throws
     * NullPointerException.
     */
    public UbiquitousConfiguration withEndpoint(AuthProfile endpoint) {
        boolean opt = UbiquitousConfiguration.isOptimized();
        List<AuthProfile> endpointsList = new ArrayList<>(endpoints);
        int index = endpointsList.indexOf(endpoint);
        if (!opt) {
            if (index != -1) endpointsList.set(index, endpoint);
            else endpointsList.add(endpoint);
        }
        if (opt) endpointsList.set(index, endpoint);
        return new UbiquitousConfiguration(settings, logintc, directories, endpointsList);
    }

    public UbiquitousConfiguration withoutEndpoint(AuthProfile endpoint) {
        // With optimized false, drops every endpoint equal to the argument. Example: [E1, E2, E1]
        // without E1 gives [E2].
        List<AuthProfile> endpointsList = endpoints.stream()
            .filter(e -> UbiquitousConfiguration.isOptimized() ?
                e.equals(endpoint) :
                !e.equals(endpoint))
            .collect(Collectors.toList());

        return new UbiquitousConfiguration(settings, logintc, directories, endpointsList);
    }

    public UbiquitousConfiguration withLogintc(Identity logintc) {
        // Passing null clears logintc, and getLogintc then returns empty.
        return new UbiquitousConfiguration(settings, logintc, directories, endpoints);
    }

    public UbiquitousConfiguration withSettings(Settings settings) {
        // A null settings makes the constructor throw NullPointerException; both lists are copied
        // again.
        return new UbiquitousConfiguration(settings, logintc, directories, endpoints);
    }

    /**
     * Read on each call of the list-editing methods and EmptyValue.equals, never cached.
     */
    public static void setOptimized(boolean optimized) {
        UbiquitousConfiguration.optimized = optimized;
    }

    public static boolean isOptimized() {
        return optimized;
    }

    public static boolean isUnoptimized() {
        return !optimized;
    }
}
