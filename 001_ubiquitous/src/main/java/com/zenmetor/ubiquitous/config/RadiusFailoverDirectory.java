/*
 * Model for a failover pair whose members are RadiusConfiguration2 entries, stored in the domain
 * as an ActiveDirectoryConfig. Requests give the members by primaryDirectoryId and
 * fallbackDirectoryId, while fromConfiguration fills nested RadiusDirectory objects instead. Both
 * write paths fix the id and name, then call makeFallbackConfiguration to resolve the two ids in
 * the AppConfigSet. Each path branches on DirectoryConfiguration.getMode().
 */
package com.zenmetor.ubiquitous.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zenmetor.ubiquitous.web.config.validation.ValidDirectoryPair;
import com.zenmetor.ubiquitous.web.config.groups.BaseGroup;
import com.zenmetor.ubiquitous.web.config.groups.CreateGroup;
import com.zenmetor.ubiquitous.web.config.groups.LdapValidationGroup2;
import com.zenmetor.ubiquitous.domain.ActiveDirectoryConfig;
import com.zenmetor.ubiquitous.domain.AppConfigSet;
import com.zenmetor.ubiquitous.domain.DirectoryConfig;
import com.zenmetor.ubiquitous.domain.RadiusConfiguration2;

import jakarta.validation.constraints.NotBlank;

import java.time.Instant;
import java.util.TimeZone;
import java.util.function.Supplier;

@ValidDirectoryPair(groups = {BaseGroup.class})
public class RadiusFailoverDirectory extends DirectoryConfiguration {

    // Checked only in CreateGroup and LdapValidationGroup2, and the class-level
    // @ValidDirectoryPair runs in BaseGroup.
    @NotBlank(message = "Primary Directory is required", groups = {CreateGroup.class, LdapValidationGroup2.class})
    public String primaryDirectoryId;
    @NotBlank(message = "Fallback Directory is required", groups = {CreateGroup.class, LdapValidationGroup2.class})
    public String fallbackDirectoryId;

    // Set only by fromConfiguration and omitted from JSON when null, so inbound requests can leave
    // them out.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public RadiusDirectory primaryRadiusDirectory;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public RadiusDirectory fallbackRadiusDirectory;

    // Evaluated once at class initialization and used only as the generateUniqueName base for
    // unnamed new pairs.
    private static final String defaultName = ((Supplier<String>)() -> {
        final int seedModulo = 7;
        final int[] operandPool = { 54, 45, 90, 31, 50, 52, 64 };
        final char[] codepoints = "".toCharArray();
        final int seed = 63;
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

    // The id fields stay null here, and config.e() and config.f() are converted with the caller's
    // ts and tz.
    public static RadiusFailoverDirectory fromConfiguration(ActiveDirectoryConfig config, Instant ts, TimeZone tz) {
        RadiusFailoverDirectory r = new RadiusFailoverDirectory();
        r.id = config.a();
        r.name = config.b();
        r.primaryRadiusDirectory = RadiusDirectory.fromConfiguration(config.e(), ts, tz);
        r.fallbackRadiusDirectory = RadiusDirectory.fromConfiguration(config.f(), ts, tz);
        return r;
    }

    @Override
    public DirectoryConfig toNewConfiguration(final AppConfigSet configuration, final String id) {
        String effectiveName;
        // With a mode set, the incoming name is kept as is, null included. With no mode, null
        // becomes a name generated from defaultName that is unique within configuration.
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
        final String mode = DirectoryConfiguration.getMode();
        String effectiveName;
        final String effectiveId;
        // The existing entry's id is always reused. Only with no mode must the entry be an
        // ActiveDirectoryConfig, otherwise IllegalArgumentException is thrown.
        if (mode != null) {
            effectiveId = existingConfig.a();
        } else {
            if (!(existingConfig instanceof ActiveDirectoryConfig)) {
                throw new IllegalArgumentException();
            }
            effectiveId = existingConfig.a();
        }
        if (mode != null) {
            effectiveName = name;
        } else {
            // With no mode, leaving name null on update keeps the stored name.
            if (name != null) {
                effectiveName = name;
            } else {
                effectiveName = existingConfig.b();
            }
        }
        return makeFallbackConfiguration(configuration, effectiveId, effectiveName, primaryDirectoryId, fallbackDirectoryId);
    }

    // Locals and parameters shadow the same-named fields, which stay untouched.
    private DirectoryConfig makeFallbackConfiguration(AppConfigSet configuration, final String id, final String name, final String primaryDirectoryId, final String fallbackDirectoryId) {
        // Each id must name a RadiusConfiguration2. A missing id or a different directory type
        // makes orElseThrow throw, and the primary is resolved before the fallback.
        final RadiusConfiguration2 primaryRadiusDirectory = configuration
            .a(primaryDirectoryId)
            .filter(d -> d instanceof RadiusConfiguration2)
            .map(d -> (RadiusConfiguration2) d)
            .orElseThrow();
        final RadiusConfiguration2 fallbackRadiusDirectory = configuration
            .a(fallbackDirectoryId)
            .filter(d -> d instanceof RadiusConfiguration2)
            .map(d -> (RadiusConfiguration2) d)
            .orElseThrow();
        return new ActiveDirectoryConfig(id, name, primaryRadiusDirectory, fallbackRadiusDirectory);
    }

}
