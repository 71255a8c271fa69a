/*
 * Model that names an LDAP directory plus challenge and bypass group lists, all validated in the
 * CreateGroup2 and UpdateGroup2 groups. fromConfiguration expands the domain config's directory
 * into a full DirectoryConfiguration. toConfiguration reads only ldapDirectory.id and looks the
 * directory up again in the AppConfigSet.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.web.config.validation.ValidGroupMembership;
import com.zenmetor.ubiquitous.web.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.web.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.domain.AppConfigSet;
import com.zenmetor.ubiquitous.domain.DirectoryConfig;
import com.zenmetor.ubiquitous.domain.FailoverLdapDirectory;
import com.zenmetor.ubiquitous.domain.GroupMembershipConfig;
import com.zenmetor.ubiquitous.domain.LdapConfiguration;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

@ValidGroupMembership(groups = {CreateGroup2.class, UpdateGroup2.class})
public class GroupMembershipSource extends ChallengeUserSource {

    @NotNull(groups = {CreateGroup2.class, UpdateGroup2.class}, message = "LDAP directory is required")
    @Valid
    public DirectoryConfiguration ldapDirectory;

    // For both lists, the pattern rejects a leading or trailing space, so "Domain Admins" passes
    // and " Domain Admins" fails. An empty string passes the pattern but fails @NotBlank.
    @NotNull(groups = {CreateGroup2.class, UpdateGroup2.class}, message = "Challenge groups are required")
    public List<
        @NotBlank(groups = {CreateGroup2.class, UpdateGroup2.class}, message = "Challenge group must not be empty")
        @Pattern(regexp = "^(?! ).*(?<! )$", groups = {CreateGroup2.class, UpdateGroup2.class}, message = "Challenge group cannot start or end with space") String
    > challengeGroups;

    @NotNull(groups = {CreateGroup2.class, UpdateGroup2.class}, message = "Bypass groups are required")
    public List<
        @NotBlank(groups = {CreateGroup2.class, UpdateGroup2.class}, message = "Bypass group must not be empty")
        @Pattern(regexp = "^(?! ).*(?<! )$", groups = {CreateGroup2.class, UpdateGroup2.class}, message = "Bypass group cannot start or end with space") String
    > bypassGroups;

    public static GroupMembershipSource fromConfiguration(final GroupMembershipConfig source, final Instant ts, final TimeZone tz) {
        final GroupMembershipSource destination = new GroupMembershipSource();
        // ts and tz are only passed through to the directory conversion.
        destination.ldapDirectory = DirectoryConfiguration.fromConfiguration(source.d(), ts, tz);
        destination.challengeGroups = source.b();
        destination.bypassGroups = source.c();
        return destination;
    }

    @Override
    public GroupMembershipConfig toConfiguration(final AppConfigSet configuration) {
        // Looks the directory up by id. With no mode it may be a plain LDAP directory or a
        // failover pair, and with a mode set only a plain LdapConfiguration is accepted. An
        // unknown id or another type makes orElseThrow throw, and a null ldapDirectory fails with
        // NullPointerException before the lookup.
        final DirectoryConfig directory = configuration
            .a(ldapDirectory.id)
            .filter(d -> DirectoryConfiguration.getMode() != null ? (d instanceof LdapConfiguration) : (d instanceof LdapConfiguration) || (d instanceof FailoverLdapDirectory))
            .orElseThrow();
        return new GroupMembershipConfig(directory, challengeGroups, bypassGroups);
    }

}
