/*
 * Models a directory that pairs a primary directory with a fallback directory, and converts it to
 * and from a FallbackDirectoryRef2. When read from configuration, only the id, the name and two
 * RADIUS views are filled. When written, the stored primary and fallback ids are resolved against
 * the whole UbiquitousConfig. Both write paths end in makeFallbackConfiguration, which requires
 * each id to name a ClientConfig.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.zenmetor.ubiquitous.api.model.constraint.ValidDirectoryPair;
import com.zenmetor.ubiquitous.api.model.group.CommonGroup;
import com.zenmetor.ubiquitous.api.model.group.ConnectionGroup;
import com.zenmetor.ubiquitous.api.model.group.CreateChecks;
import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.config.FallbackDirectoryRef2;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;

import jakarta.validation.constraints.NotBlank;

import java.time.Instant;
import java.util.TimeZone;

/**
 * Class-level constraint over the directory pair, checked only when CommonGroup is validated.
 */
@ValidDirectoryPair(groups = CommonGroup.class)
public class FallbackDirectory extends DirectoryConfiguration {
    /**
     * Checked only in the create and connection groups, so it may be blank when neither group is
     * validated.
     */
    @NotBlank(message = "Primary Directory is required", groups = { CreateChecks.class, ConnectionGroup.class })
    public String primaryDirectoryId;

    @NotBlank(message = "Fallback Directory is required", groups = { CreateChecks.class, ConnectionGroup.class })
    public String fallbackDirectoryId;

    /**
     * Omitted from JSON output when null; only fromConfiguration sets these two fields.
     */
    @JsonInclude(Include.NON_NULL)
    public RadiusConfiguration primaryRadiusDirectory;

    @JsonInclude(Include.NON_NULL)
    public RadiusConfiguration fallbackRadiusDirectory;

    private static final String defaultName;

    // Decodes the obfuscated default name
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 7) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 41;
                    break;
                case 4:
                    key = 44;
                    break;
                case 5:
                    key = 4;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (80 ^ key));
            index++;
        } while (index < chars.length);
        defaultName = new String(chars).intern();
    }

    /**
     * primaryDirectoryId and fallbackDirectoryId are left null here, so a copy read this way has
     * no ids to write back until the caller sets them. The same now and timezone are passed to
     * both RADIUS views.
     */
    public static FallbackDirectory fromConfiguration(FallbackDirectoryRef2 configuration, Instant now, TimeZone timezone) {
        var directory = new FallbackDirectory();
        directory.id = configuration.getId();
        directory.name = configuration.getName();
        directory.primaryRadiusDirectory = RadiusConfiguration.fromConfiguration(configuration.getPrimary(), now, timezone);
        directory.fallbackRadiusDirectory = RadiusConfiguration.fromConfiguration(configuration.getBackup(), now, timezone);
        return directory;
    }

    @Override
    public Directory toNewConfiguration(UbiquitousConfig configuration, String newDirectoryId) {
        // With markers present a missing name is replaced by a unique name that generateUniqueName
        // derives from defaultName and the existing configuration; without markers a null name is
        // passed on as it is.
        FlowMarker[] markers = DirectoryConfiguration.getFlowMarkers();
        String name = this.name;
        if (markers != null) {
            name = name != null
                    ? this.name
                    : generateUniqueName(configuration, defaultName);
        }
        final String primaryDirectoryId = this.primaryDirectoryId;
        final String fallbackDirectoryId = this.fallbackDirectoryId;
        return makeFallbackConfiguration(configuration, newDirectoryId, name, primaryDirectoryId, fallbackDirectoryId);
    }

    @Override
    public Directory toExistingConfiguration(Directory existingDirectory, UbiquitousConfig configuration) {
        // The existing directory's id is always kept, so an update never changes the identifier.
        FlowMarker[] markers = DirectoryConfiguration.getFlowMarkers();
        if (markers != null) {
            if (!(existingDirectory instanceof FallbackDirectoryRef2)) {
                throw new IllegalArgumentException();
            }
        }
        final String id = existingDirectory.getId();
        String name = this.name;
        // A null name keeps the existing directory's name; a non-null one, even an empty string,
        // replaces it.
        if (markers != null) {
            name = name != null
                    ? this.name
                    : existingDirectory.getName();
        }
        final String primaryDirectoryId = this.primaryDirectoryId;
        final String fallbackDirectoryId = this.fallbackDirectoryId;
        return makeFallbackConfiguration(configuration, id, name, primaryDirectoryId, fallbackDirectoryId);
    }

    /**
     * Each id must resolve to a ClientConfig. A missing id or an entry of another directory type
     * makes orElseThrow throw NoSuchElementException. The primary id is resolved first, so it is
     * the one reported when both are bad. Nothing here stops both ids from naming the same
     * directory.
     */
    private Directory makeFallbackConfiguration(UbiquitousConfig configuration, String id, String name, final String primaryDirectoryId, final String fallbackDirectoryId) {
        var primary = (ClientConfig) configuration.findById(primaryDirectoryId)
                .filter(directory -> directory instanceof ClientConfig)
                .orElseThrow();
        var fallback = (ClientConfig) configuration.findById(fallbackDirectoryId)
                .filter(directory -> directory instanceof ClientConfig)
                .orElseThrow();
        return new FallbackDirectoryRef2(id, name, primary, fallback);
    }
}
