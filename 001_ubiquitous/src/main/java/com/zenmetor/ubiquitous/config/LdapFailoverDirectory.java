/*
 * Model for a failover pair of LDAP directories. Requests name the members by primaryDirectoryId
 * and fallbackDirectoryId, while responses built by fromConfiguration carry both members as nested
 * LdapDirectory objects. toNewConfiguration and toExistingConfiguration settle the id and name,
 * then share makeFallbackConfiguration, which resolves both ids against the AppConfigSet.
 * Behaviour branches on the shared DirectoryConfiguration.getMode() value.
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.web.config.validation.ValidLdapDirectoryPair;
import com.zenmetor.ubiquitous.web.config.groups.BaseGroup;
import com.zenmetor.ubiquitous.web.config.groups.CreateGroup;
import com.zenmetor.ubiquitous.web.config.groups.LdapValidationGroup2;
import com.zenmetor.ubiquitous.domain.AppConfigSet;
import com.zenmetor.ubiquitous.domain.DirectoryConfig;
import com.zenmetor.ubiquitous.domain.FailoverLdapDirectory;
import com.zenmetor.ubiquitous.domain.LdapConfiguration;

import jakarta.validation.constraints.NotBlank;

import java.time.Instant;
import java.util.TimeZone;
import java.util.function.Supplier;

@ValidLdapDirectoryPair(groups = {BaseGroup.class})
public class LdapFailoverDirectory extends DirectoryConfiguration {

    // Required only in the CreateGroup and LdapValidationGroup2 validation groups, and the pair as
    // a whole is checked by @ValidLdapDirectoryPair in BaseGroup.
    @NotBlank(groups = {CreateGroup.class, LdapValidationGroup2.class}, message = "Primary Directory is required")
    public String primaryDirectoryId;
    @NotBlank(groups = {CreateGroup.class, LdapValidationGroup2.class}, message = "Fallback Directory is required")
    public String fallbackDirectoryId;

    // Filled only by fromConfiguration and left out of JSON while null, so request bodies need not
    // send them.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public LdapDirectory primaryLdapDirectory;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public LdapDirectory fallbackLdapDirectory;

    // Computed once when the class initializes and used only as the base handed to
    // generateUniqueName for an unnamed new pair.
    private static final String defaultName = ((Supplier<String>)() -> {
        final int seedModulo = 7;
        final int[] operandPool = { 112, 18, 110, 45, 72, 10, 19 };
        final char[] codepoints = "".toCharArray();
        final int seed = 123;
        int step = 0;
        // Strings of at most one character are decoded before the first bounds check.
        boolean decodeFirst = codepoints.length <= 1;
        while (decodeFirst || step < codepoints.length) {
            codepoints[step] ^= seed ^ operandPool[step % seedModulo];
            step++;
            decodeFirst = false;
        }
        return new String(codepoints).intern();
    }).get();

    // Leaves primaryDirectoryId and fallbackDirectoryId null, and exposes the members through
    // nested objects converted from config.e() and config.f() with the same ts and tz.
    public static LdapFailoverDirectory fromConfiguration(FailoverLdapDirectory config, Instant ts, TimeZone tz) {
        LdapFailoverDirectory r = new LdapFailoverDirectory();
        r.id = config.a();
        r.name = config.b();
        r.primaryLdapDirectory = LdapDirectory.fromConfiguration(config.e(), ts, tz);
        r.fallbackLdapDirectory = LdapDirectory.fromConfiguration(config.f(), ts, tz);
        return r;
    }

    @Override
    public DirectoryConfig toNewConfiguration(final AppConfigSet configuration, final String id) {
        String effectiveName;
        // With a mode set, the name is used as given, even when null. With no mode, a null name is
        // replaced by a unique name derived from defaultName.
        if (DirectoryConfiguration.getMode() != null) {
            effectiveName = name;
        } else {
            if (name != null) {
                effectiveName = name;
            } else {
                effectiveName = generateUniqueName(configuration, defaultName);
            }
        }
        return makeFallbackConfiguration(configuration, id, effectiveName, primaryDirectoryId, fallbackDirectoryId);
    }

    @Override
    public DirectoryConfig toExistingConfiguration(final DirectoryConfig existingConfig, final AppConfigSet configuration) {
        // The id always comes from the existing config, so an update cannot change it. With no
        // mode, the existing entry must also be a FailoverLdapDirectory, otherwise
        // IllegalArgumentException is thrown.
        final String mode = DirectoryConfiguration.getMode();
        String effectiveName;
        final String effectiveId;
        if (mode != null) {
            effectiveId = existingConfig.a();
        } else {
            if (!(existingConfig instanceof FailoverLdapDirectory)) {
                throw new IllegalArgumentException();
            }
            effectiveId = existingConfig.a();
        }
        if (mode != null) {
            effectiveName = name;
        } else {
            // A null name keeps the stored name, so an update that omits it leaves it unchanged.
            if (name != null) {
                effectiveName = name;
            } else {
                effectiveName = existingConfig.b();
            }
        }
        return makeFallbackConfiguration(configuration, effectiveId, effectiveName, primaryDirectoryId, fallbackDirectoryId);
    }

    // Parameters and locals shadow the fields of the same names, and the object's own fields are
    // not read or changed here.
    private DirectoryConfig makeFallbackConfiguration(AppConfigSet configuration, final String id, final String name, final String primaryDirectoryId, final String fallbackDirectoryId) {
        // Each id must resolve to a plain LdapConfiguration. An unknown id or any other directory
        // type, including another failover pair, makes orElseThrow throw, and the primary is
        // checked before the fallback.
        final LdapConfiguration primaryLdapDirectory = configuration
            .a(primaryDirectoryId)
            .filter(d -> d instanceof LdapConfiguration)
            .map(d -> (LdapConfiguration) d)
            .orElseThrow();
        final LdapConfiguration fallbackLdapDirectory = configuration
            .a(fallbackDirectoryId)
            .filter(d -> d instanceof LdapConfiguration)
            .map(d -> (LdapConfiguration) d)
            .orElseThrow();
        return new FailoverLdapDirectory(id, name, primaryLdapDirectory, fallbackLdapDirectory);
    }

}
