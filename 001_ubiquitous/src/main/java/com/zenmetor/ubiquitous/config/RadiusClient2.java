/*
 * Client settings converted to and from an LdapClientConfig: allowed client addresses, username
 * normalization, an optional monitoring user and exemptions from the primary bind. Every field
 * constraint and the class-level ValidRadiusClient check run under both CreateGroup2 and
 * UpdateGroup2, so creation and update are validated alike. Both conversions build a fresh
 * LdapClientConfig from the same five fields.
 */
package com.zenmetor.ubiquitous.config;

import com.zenmetor.ubiquitous.api.config.validation.ValidIpAddress;
import com.zenmetor.ubiquitous.api.config.validation.ValidRadiusClient;
import com.zenmetor.ubiquitous.api.config.validation.ValidRadiusClientName;
import com.zenmetor.ubiquitous.api.config.groups.CreateGroup2;
import com.zenmetor.ubiquitous.api.config.groups.UpdateGroup2;
import com.zenmetor.ubiquitous.configuration.LdapClientConfig;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

@ValidRadiusClient(groups = {CreateGroup2.class, UpdateGroup2.class})
public class RadiusClient2 implements ApiModel {
    // fromConfiguration never fills name and neither conversion passes it on, so it only takes
    // part in validation.
    @ValidRadiusClientName(groups = {CreateGroup2.class, UpdateGroup2.class})
    public String name;

    // Requires between 1 and 25 entries, each a valid IPv4 address or IPv4 CIDR block. A null list
    // fails NotNull with the same message a bad entry produces.
    @NotNull(message = "The IP address must be a valid IPv4 address or IPv4 CIDR block", groups = {CreateGroup2.class, UpdateGroup2.class})
    @Size(min = 1, max = 25, message = "There must be at least one IPv4 address and no more than 25", groups = {CreateGroup2.class, UpdateGroup2.class})
    public List<@ValidIpAddress(message = "The IP address must be a valid IPv4 address or IPv4 CIDR block", groups = {CreateGroup2.class, UpdateGroup2.class}) String> clients;

    @NotNull(message = "Username normalization is required to be defined", groups = {CreateGroup2.class, UpdateGroup2.class})
    public Boolean normalizeUsernames;

    // Null passes this pattern, so the monitoring user is optional. A supplied value needs at
    // least one non-whitespace character.
    @Pattern(regexp = ".*\\S+.*", message = "Monitoring user must not be empty", groups = {CreateGroup2.class, UpdateGroup2.class})
    public String monitoringUser;

    @NotNull(message = "Exempt primary bind is required to be defined", groups = {CreateGroup2.class, UpdateGroup2.class})
    public Boolean exemptPrimaryBind;

    // The list may be empty but not null, with at most 25 entries, none of them blank.
    @NotNull(message = "Exempt DNs is required to be defined", groups = {CreateGroup2.class, UpdateGroup2.class})
    @Size(min = 0, max = 25, message = "There can be no more than 25 exempted users", groups = {CreateGroup2.class, UpdateGroup2.class})
    public List<@NotBlank(message = "Exempted user must not be empty", groups = {CreateGroup2.class, UpdateGroup2.class}) String> exemptDns;

    // loaded and timeZone are not read here, and name is left null.
    public static RadiusClient2 fromConfiguration(final LdapClientConfig ldapClientConfig, Instant loaded, TimeZone timeZone) {
        final var client = new RadiusClient2();

        client.clients = ldapClientConfig.clients();
        client.normalizeUsernames = ldapClientConfig.normalizeUsernames();
        client.monitoringUser = ldapClientConfig.monitoringUser();
        client.exemptPrimaryBind = ldapClientConfig.exemptPrimaryBind();
        client.exemptDns = ldapClientConfig.exemptDns();

        return client;
    }

    // The existing config is not consulted, so the result is built only from this object's fields,
    // the same as toNewConfiguration.
    public LdapClientConfig toExistingConfiguration(LdapClientConfig config) {
        return new LdapClientConfig(
            clients,
            normalizeUsernames,
            monitoringUser,
            exemptPrimaryBind,
            exemptDns
        );
    }

    public LdapClientConfig toNewConfiguration() {
        return new LdapClientConfig(
            clients,
            normalizeUsernames,
            monitoringUser,
            exemptPrimaryBind,
            exemptDns
        );
    }
}
