/*
 * Model for the sync settings of a RADIUS client: allowed client addresses, username
 * normalization, a monitoring user and exemptions. fromConfiguration copies each of these fields
 * from SyncSettings. Both toNewConfiguration and toExistingConfiguration build a new SyncSettings
 * from the same five fields. Field checks run under the challenge groups, and the class-level
 * ValidRadiusServer constraint applies to the object as a whole.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.model.validation.ValidIpAddress;
import com.zenmetor.ubiquitous.model.validation.ValidServerName;
import com.zenmetor.ubiquitous.model.validation.ValidRadiusServer;
import com.zenmetor.ubiquitous.config.SyncSettings;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

@ValidRadiusServer(
        groups = {
                ChallengeCreateChecks.class,
                ChallengeGroup.class
        })
public class RadiusClient2 implements ConfigEntity {

    @ValidServerName(
            groups = {
                    ChallengeCreateChecks.class,
                    ChallengeGroup.class
            })
    public String name;

    // Requires 1 to 25 entries, each an IPv4 address or IPv4 CIDR block. Null and empty lists are
    // both rejected, and the null case reports the same message as a bad address.
    @NotNull(
            message = "The IP address must be a valid IPv4 address or IPv4 CIDR block",
            groups = {
                    ChallengeCreateChecks.class,
                    ChallengeGroup.class
            })
    @Size(
            min = 1,
            max = 25,
            message = "There must be at least one IPv4 address and no more than 25",
            groups = {
                    ChallengeCreateChecks.class,
                    ChallengeGroup.class
            })
    public List<@ValidIpAddress(
            message = "The IP address must be a valid IPv4 address or IPv4 CIDR block",
            groups = {
                    ChallengeCreateChecks.class,
                    ChallengeGroup.class
            }) String> clients;

    // Boxed so that an absent value stays null and is caught by NotNull, instead of defaulting to
    // false.
    @NotNull(
            message = "Username normalization is required to be defined",
            groups = {
                    ChallengeCreateChecks.class,
                    ChallengeGroup.class
            })
    public Boolean normalizeUsernames;

    // May be null, but if present it must contain a non-whitespace character, so " " fails.
    @Pattern(
            regexp = ".*\\S+.*",
            message = "Monitoring user must not be empty",
            groups = {
                    ChallengeCreateChecks.class,
                    ChallengeGroup.class
            })
    public String monitoringUser;

    // Boxed for the same reason as normalizeUsernames.
    @NotNull(
            message = "Exempt primary bind is required to be defined",
            groups = {
                    ChallengeCreateChecks.class,
                    ChallengeGroup.class
            })
    public Boolean exemptPrimaryBind;

    // Allows zero to 25 non-blank entries; an empty list is accepted, but null is not.
    @NotNull(
            message = "Exempt DNs is required to be defined",
            groups = {
                    ChallengeCreateChecks.class,
                    ChallengeGroup.class
            })
    @Size(
            min = 0,
            max = 25,
            message = "There can be no more than 25 exempted users",
            groups = {
                    ChallengeCreateChecks.class,
                    ChallengeGroup.class
            })
    public List<@NotBlank(
            message = "Exempted user must not be empty",
            groups = {
                    ChallengeCreateChecks.class,
                    ChallengeGroup.class
            }) String> exemptDns;

    // Copies the fields straight from the getters, with no validation at this point.
    public static RadiusClient2 fromConfiguration(SyncSettings configuration, Instant timestamp, TimeZone timezone) {
        RadiusClient2 client = new RadiusClient2();
        client.clients = configuration.getClients();
        client.normalizeUsernames = configuration.getNormalizeUsernames();
        client.monitoringUser = configuration.getMonitoringUser();
        client.exemptPrimaryBind = configuration.getExemptPrimaryBind();
        client.exemptDns = configuration.getExemptDns();
        return client;
    }

    public SyncSettings toExistingConfiguration(SyncSettings existingConfiguration) {
        return new SyncSettings(
                clients,
                normalizeUsernames,
                monitoringUser,
                exemptPrimaryBind,
                exemptDns);
    }

    public SyncSettings toNewConfiguration() {
        return new SyncSettings(
                clients,
                normalizeUsernames,
                monitoringUser,
                exemptPrimaryBind,
                exemptDns);
    }
}
