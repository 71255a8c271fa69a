/*
 * Abstract base of the application settings exchanged over the API, read and written as JSON whose
 * "type" property picks the subclass. Static factories turn a domain AppConfig into the matching
 * subclass, choosing by the config's runtime type when DirectoryConfiguration.getMode() returns
 * null. Each subclass turns itself back into a domain config through toNewConfiguration.
 * generateUniqueName supports that reverse step by picking a name absent from an AppConfigSet.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.domain.AppConfig;
import com.zenmetor.ubiquitous.domain.AppConfigSet;
import com.zenmetor.ubiquitous.domain.LdapAppConfig;
import com.zenmetor.ubiquitous.domain.LdapDirectoryConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Jackson writes the subclass name into "type" and reads it back: "RADIUS" maps to
 * ApplicationSettings and "LDAP" to LdapApplication.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = ApplicationSettings.class, name = "RADIUS"), @JsonSubTypes.Type(value = LdapApplication.class, name = "LDAP") })
public abstract class ApplicationConfig implements ApiModel {
    // Format string that generateUniqueName passes to String.format with the base name and a
    // counter; assigned once in the static block.
    private static final String uniqueNameFormat;

    public String id;

    public String name;

    public String apiHost;

    public boolean isSelfManaged;

    // The null check fires only when validating with CreateGroup2 or UpdateGroup2, while @Valid
    // cascades into the nested object; @JsonInclude with no arguments keeps the field in output
    // even when null.
    @Valid
    @NotNull(message = "Application is required", groups = { CreateGroup2.class, UpdateGroup2.class })
    @JsonInclude
    public IntegrationConfig application;

    @Valid
    @NotNull(message = "Authentication is required", groups = { CreateGroup2.class, UpdateGroup2.class })
    public AuthenticationSettings authentication;

    @Valid
    @NotNull(message = "Challenge strategy is required", groups = { CreateGroup2.class, UpdateGroup2.class })
    public ChallengeUserSource challengeStrategy;

    // Decodes the obfuscated format string.
    static {
        final char[] chars = "".toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 54;
                    break;
                case 1:
                    mask = 73;
                    break;
                case 2:
                    mask = 98;
                    break;
                case 3:
                    mask = 49;
                    break;
                case 4:
                    mask = 35;
                    break;
                case 5:
                    mask = 65;
                    break;
                default:
                    mask = 15;
                    break;
            }
            // Each character is XORed with 79 combined with a mask picked by index modulo 7, so
            // the mask sequence repeats every seven characters.
            chars[index] = (char) (chars[index] ^ (79 ^ mask));
            index++;
        } while (index < chars.length);
        uniqueNameFormat = new String(chars).intern();
    }

    // On the null-mode path only an LdapDirectoryConfiguration is accepted, and anything else
    // raises IllegalArgumentException; the config is then cast and passed with the blocked count,
    // instant and time zone to ApplicationSettings.
    public static ApplicationConfig fromConfigurationAndBlockedIpAddresses(final AppConfig appConfig, final Integer blockedCount, final Instant instant, final TimeZone timeZone) {
        final String mode = DirectoryConfiguration.getMode();
        if (mode == null && !(appConfig instanceof LdapDirectoryConfiguration)) {
            throw new IllegalArgumentException();
        }
        return ApplicationSettings.fromConfigurationAndBlockedIpAddresses((LdapDirectoryConfiguration) appConfig, blockedCount, instant, timeZone);
    }

    public static ApplicationConfig fromConfiguration(final AppConfig appConfig, final Instant instant, final TimeZone timeZone) {
        // A null appConfig fails here with NullPointerException before any mode check.
        final AppConfig config = Objects.requireNonNull(appConfig);
        final String mode = DirectoryConfiguration.getMode();
        if (mode == null) {
            // LdapDirectoryConfiguration becomes ApplicationSettings, LdapAppConfig breaks out to
            // the LdapApplication return below, and any other type throws MatchException; with a
            // non-null mode the switch is skipped and the config is cast straight to
            // LdapAppConfig.
            switch (config) {
                case LdapDirectoryConfiguration ldapDirectoryConfiguration:
                    return ApplicationSettings.fromConfiguration(ldapDirectoryConfiguration, instant, timeZone);
                case LdapAppConfig ldapAppConfig:
                    break;
                default:
                    throw new MatchException(null, null);
            }
        }
        return LdapApplication.fromConfiguration((LdapAppConfig) config, instant, timeZone);
    }

    protected static String generateUniqueName(final AppConfigSet appConfigs, final String baseName) {
        String candidate = baseName;
        final String mode = DirectoryConfiguration.getMode();
        // Names of all existing applications, collected so each candidate is checked in one set
        // lookup.
        final Set<String> set = appConfigs.getApplications().stream().map(AppConfig::getName).collect(Collectors.toSet());
        int n = 1;
        // Each try is built from baseName and the next counter rather than from the previous
        // candidate: if the names hold "App" and the formatted name for n = 1, the loop tries n =
        // 2 and returns that. A baseName not in the set comes back unchanged, and with a non-null
        // mode the first formatted name is returned without being checked.
        while (set.contains(candidate)) {
            final String format = String.format(ApplicationConfig.uniqueNameFormat, baseName, n);
            if (mode != null) {
                return format;
            }
            candidate = format;
            ++n;
            if (mode != null) {
                break;
            }
        }
        return candidate;
    }

    // Subclasses build a domain AppConfig from this model, given the existing set and the id for
    // the new config.
    public abstract AppConfig toNewConfiguration(final AppConfigSet p0, final String p1, final BiFunction<String, String, String> p2);
}
