/*
 * Maps a RADIUS server entry between its JSON form and the stored ClientConfig. fromConfiguration
 * copies every field except the secret, which it sets to null. toNewConfiguration and
 * toExistingConfiguration both consult the static DirectoryConfiguration.getMode() to decide how a
 * missing name and secret are filled in, and both hand transport conversion to the
 * RadiusTransport.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.constraint.HostnameConstraint;
import com.zenmetor.ubiquitous.api.model.constraint.PortConstraint;
import com.zenmetor.ubiquitous.api.model.group.CreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ConnectionGroup;
import com.zenmetor.ubiquitous.config.BinaryValue;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.config.Directory;
import com.zenmetor.ubiquitous.config.ServerTransport;
import com.zenmetor.ubiquitous.config.ClientConfig;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.TimeZone;
import java.util.function.Supplier;

public class RadiusConfiguration extends DirectoryConfiguration {

    @NotBlank(groups = {CreateChecks.class, ConnectionGroup.class}, message = "Host is required")
    @HostnameConstraint(groups = {CreateChecks.class, ConnectionGroup.class}, message = "Host must be a valid hostname or IPv4 address")
    public String host;
    @NotNull(groups = {CreateChecks.class, ConnectionGroup.class}, message = "Port must be a valid number")
    @PortConstraint(groups = {CreateChecks.class, ConnectionGroup.class}, message = "Port must be a valid number")
    public Integer port;
    @Valid
    @NotNull(groups = {CreateChecks.class, ConnectionGroup.class}, message = "Transport is required")
    public RadiusTransport transport;
    /**
     * Required only on creation: the ConnectionGroup checks allow a null secret, which the update
     * path treats as keeping the stored one.
     */
    @NotNull(groups = CreateChecks.class, message = "Secret is required")
    public String secret;
    @NotNull(groups = {CreateChecks.class, ConnectionGroup.class}, message = "Send Message-Authenticator is required to be defined")
    public Boolean sendMessageAuthenticator;
    @NotNull(groups = {CreateChecks.class, ConnectionGroup.class}, message = "Require Message-Authenticator is required to be defined")
    public Boolean requireMessageAuthenticator;

    private static final String defaultName = ((Supplier<String>)() -> {
        final int seedModulo = 7;
        final int[] operandPool = { 69, 92, 45, 90, 106, 79, 30 };
        final char[] codepoints = "".toCharArray();
        final int seed = 50;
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

    public static RadiusConfiguration fromConfiguration(ClientConfig config, Instant now, TimeZone tz) {
        RadiusConfiguration r = new RadiusConfiguration();
        r.id = config.getId();
        r.name = config.getName();
        r.host = config.getHost();
        r.port = config.getPort();
        r.transport = RadiusTransport.fromConfiguration(config.getTransport(), now, tz);
        r.secret = null;
        // The two message-authenticator flags come from useMessageAuthenticator and
        // verifyMessageAuthenticator respectively.
        r.sendMessageAuthenticator = config.useMessageAuthenticator();
        r.requireMessageAuthenticator = config.verifyMessageAuthenticator();
        return r;
    }

    @Override
    public ClientConfig toNewConfiguration(final UbiquitousConfig configuration, final String id) {
        final String effectiveName;
        // Name rule: with a mode set, the given name is used even if null; without one, a null
        // name is replaced by generateUniqueName seeded with defaultName.
        if (DirectoryConfiguration.getMode() != null) {
            effectiveName = name;
        } else {
            if (name != null) {
                effectiveName = name;
            } else {
                effectiveName = generateUniqueName(configuration, defaultName);
            }
        }
        // Only a UdpTransport stores the secret, and any other transport gets a null secret even
        // if one was supplied. transport must be non-null.
        final BinaryValue apikey = transport instanceof UdpTransport ? new BinaryValue(secret) : null;
        final ServerTransport endpoint = transport.toNewConfiguration();
        return new ClientConfig(
            id,
            effectiveName,
            host,
            port,
            endpoint,
            apikey,
            sendMessageAuthenticator,
            requireMessageAuthenticator
        );
    }

    @Override
    public ClientConfig toExistingConfiguration(final Directory existingConfig, final UbiquitousConfig configuration) {
        final String mode = DirectoryConfiguration.getMode();
        // existingConfig must be a ClientConfig, or the cast throws ClassCastException.
        final ClientConfig existing = (ClientConfig)existingConfig;
        final String effectiveName;
        // Without a mode, a null name keeps the stored name; with a mode, the given name is taken
        // as is.
        if (mode != null) {
            effectiveName = name;
        } else {
            if (name != null) {
                effectiveName = name;
            } else {
                effectiveName = existing.getName();
            }
        }
        final BinaryValue apikey;
        // Secret rule with no mode: for UDP, a missing secret keeps the stored one and a given
        // secret is wrapped, while other transports drop it. With a mode, the transport is not
        // checked. For example, no mode, UdpTransport and secret null keep existing.getSecret().
        if (mode == null) {
            if (transport instanceof UdpTransport) {
                if (secret == null) {
                    apikey = existing.getSecret();
                } else {
                    apikey = new BinaryValue(secret);
                }
            } else {
                apikey = null;
            }
        } else {
            if (secret == null) {
                apikey = existing.getSecret();
            } else {
                apikey = new BinaryValue(secret);
            }
        }
        // The transport update receives both the stored transport and the whole configuration.
        final ServerTransport endpoint = transport.toExistingConfiguration(existing.getTransport(), configuration);
        // The id always comes from the existing entry, so the request cannot change it.
        return new ClientConfig(
            existing.getId(),
            effectiveName,
            host,
            port,
            endpoint,
            apikey,
            sendMessageAuthenticator,
            requireMessageAuthenticator
        );
    }

}
