/*
 * TLS variant of RadiusTransport, holding client certificates and key plus CA trust settings as
 * PEM text, and turning them into a config TlsTransport made of a TlsIdentity and a TlsTrust.
 * toNewConfiguration uses only the submitted values. toExistingConfiguration does the same but
 * keeps the stored private key when clientKey is null. Its constraints run in the CreateChecks and
 * ConnectionGroup groups, not in the groups RadiusServer uses.
 */
package com.zenmetor.ubiquitous.model;

import com.zenmetor.ubiquitous.api.model.group.ConnectionGroup;
import com.zenmetor.ubiquitous.api.model.group.CreateChecks;
import com.zenmetor.ubiquitous.config.BinaryValue;
import com.zenmetor.ubiquitous.config.TlsTrust;
import com.zenmetor.ubiquitous.config.TlsIdentity;
import com.zenmetor.ubiquitous.config.ServerTransport;
import com.zenmetor.ubiquitous.config.UbiquitousConfig;
import com.zenmetor.ubiquitous.crypto.CertificateUtil;
import com.zenmetor.ubiquitous.api.model.constraint.PemCertificateConstraint;
import com.zenmetor.ubiquitous.api.model.constraint.ValidCertificateSource;

import jakarta.validation.constraints.NotNull;

import java.security.cert.CertificateException;
import java.util.List;

@ValidCertificateSource(
        groups = {CreateChecks.class, ConnectionGroup.class}
)
public class TlsTransport extends RadiusTransport {
    // Defaults to an empty list, so a JSON body that omits the field still passes NotNull; an
    // explicit null does not.
    @NotNull(groups = {CreateChecks.class, ConnectionGroup.class}, message = "Client certificates required")
    public List<
            @PemCertificateConstraint(groups = {CreateChecks.class, ConnectionGroup.class}, message = "Certificate must be a valid X.509 PEM certificate")
                    String>
            clientCertificates = List.of();
    // Display-only CertificateInfo views filled by RadiusTransport.fromConfiguration; neither
    // conversion reads them.
    public List<CertificateInfo> clientCertificateObjects;
    // PEM private key text; null in an update keeps the stored key, and
    // RadiusTransport.fromConfiguration always sets it to null.
    public String clientKey;
    @NotNull(groups = {CreateChecks.class, ConnectionGroup.class}, message = "CA use system certificates required")
    public Boolean caUseSystemCertificates = false;
    @NotNull(groups = {CreateChecks.class, ConnectionGroup.class}, message = "CA certificates required")
    public List<
            @PemCertificateConstraint(groups = {CreateChecks.class, ConnectionGroup.class}, message = "Certificate must be a valid X.509 PEM certificate")
                    String>
            caCertificates = List.of();
    public List<CertificateInfo> caCertificateObjects;

    @Override
    public com.zenmetor.ubiquitous.config.TlsTransport toNewConfiguration() {
        // A CertificateException from CertificateUtil.parseCertificates is rethrown unchecked, so callers get a
        // RuntimeException rather than a validation message.
        try {
            // Certificates are parsed in list order, and the key is encoded with
            // CertificateUtil.encodePrivateKey before being wrapped in a BinaryValue.
            var clientCreds = new TlsIdentity(
                    CertificateUtil.parseCertificates(this.clientCertificates),
                    new BinaryValue(CertificateUtil.encodePrivateKey(this.clientKey))
            );
            var caTrust = new TlsTrust(
                    this.caUseSystemCertificates,
                    CertificateUtil.parseCertificates(this.caCertificates)
            );
            return new com.zenmetor.ubiquitous.config.TlsTransport(clientCreds, caTrust);
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public com.zenmetor.ubiquitous.config.TlsTransport toExistingConfiguration(ServerTransport currentConfiguration, UbiquitousConfig config) {
        // Assumes the stored transport is also TLS; any other ServerTransport makes the cast throw
        // ClassCastException.
        final var tlsSource = (com.zenmetor.ubiquitous.config.TlsTransport) currentConfiguration;
        final BinaryValue clientKey;

        // keep the stored key when no new key was submitted
        if (this.clientKey == null) {
            clientKey = tlsSource.getIdentity().getPrivateKey();
        } else {
            clientKey = new BinaryValue(CertificateUtil.encodePrivateKey(this.clientKey));
        }

        try {
            // Certificate lists are always rebuilt from the request, so only the key can come from
            // the stored transport.
            var clientCreds = new TlsIdentity(
                    CertificateUtil.parseCertificates(this.clientCertificates),
                    clientKey
            );
            var caTrust = new TlsTrust(
                    this.caUseSystemCertificates,
                    CertificateUtil.parseCertificates(this.caCertificates)
            );
            return new com.zenmetor.ubiquitous.config.TlsTransport(clientCreds, caTrust);
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        }
    }

}
