/*
 * User source that picks users by LDAP group: a directory plus lists of challenge groups and
 * bypass groups. fromConfiguration expands the stored directory into a full model. toConfiguration
 * looks the directory up again by id in UbiquitousConfig and builds a configuration
 * GroupMembership from it and the two lists.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.api.model.validation.ChallengeValidated;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.FallbackDirectory;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.GroupMembership;
import com.zenmetor.ubiquitous.config.LdapDirectory;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

@ChallengeValidated(groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
public class GroupMembershipSource extends UserSource {

    // Only ldapDirectory.id is read when converting back; the rest of the nested model only takes
    // part in cascaded validation.
    @NotNull(message = "LDAP directory is required", groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
    @Valid
    public DirectoryConfiguration ldapDirectory;

    // Each group must be non-blank and must not begin or end with a space: "Sales" passes, while "
    // Sales" and "Sales " fail. Inner spaces, as in "Sales Team", are allowed, and the pattern
    // checks only the space character, not tabs.
    @NotNull(message = "Challenge groups are required", groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
    public List<@NotBlank(message = "Challenge group must not be empty", groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
    @Pattern(regexp = "^(?! ).*(?<! )$", message = "Challenge group cannot start or end with space", groups = {ChallengeCreateChecks.class, ChallengeGroup.class}) String> challengeGroups;

    // Bypass groups follow the same rules. For both lists only null is rejected, so an empty list
    // passes.
    @NotNull(message = "Bypass groups are required", groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
    public List<@NotBlank(message = "Bypass group must not be empty", groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
    @Pattern(regexp = "^(?! ).*(?<! )$", message = "Bypass group cannot start or end with space", groups = {ChallengeCreateChecks.class, ChallengeGroup.class}) String> bypassGroups;

    public static GroupMembershipSource fromConfiguration(GroupMembership configuration, Instant serverNow, TimeZone timezone) {
        GroupMembershipSource source = new GroupMembershipSource();
        source.ldapDirectory = DirectoryConfiguration.fromConfiguration(configuration.getDirectory(), serverNow, timezone);
        source.challengeGroups = configuration.getChallengeGroups();
        source.bypassGroups = configuration.getBypassGroups();
        return source;
    }

    @Override
    public GroupMembership toConfiguration(UbiquitousConfig directoryConfig) {
        // The directory may be an LDAP or a fallback directory. An unknown id or any other type
        // throws NoSuchElementException, and ldapDirectory must be non-null here.
        Directory directory = directoryConfig.findById(ldapDirectory.id)
                .filter(c -> (c instanceof LdapDirectory) || (c instanceof FallbackDirectory))
                .orElseThrow();
        return new GroupMembership(directory, challengeGroups, bypassGroups);
    }
}
