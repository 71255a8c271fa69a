/*
 * One TLS client credential as the API shows it: certificate and key as text, plus a
 * CertificateInfo view; null fields are still written to JSON.
 */
package com.zenmetor.ubiquitous.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenmetor.ubiquitous.api.model.group.ChallengeCreateChecks;
import com.zenmetor.ubiquitous.api.model.group.ChallengeGroup;
import com.zenmetor.ubiquitous.api.model.constraint.PemCertificateConstraint;
import com.zenmetor.ubiquitous.api.model.constraints.ValidPublicKey;

import jakarta.validation.constraints.NotNull;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class TlsClient implements ConfigEntity {
    @PemCertificateConstraint(groups = {ChallengeCreateChecks.class, ChallengeGroup.class}, message = "Certificate must be a valid X.509 PEM certificate")
    @JsonProperty
    public String certificate;
    /**
     * Not validated; RadiusServer.fromConfiguration fills it, and the outbound conversions do not
     * read it back.
     */
    @JsonProperty
    public CertificateInfo certificateObject;
    /**
     * Required; RadiusServer parses it with CertificateUtil.parsePrivateKey and re-encodes it.
     */
    @NotNull(groups = {ChallengeCreateChecks.class, ChallengeGroup.class}, message = "Key is required")
    @ValidPublicKey(groups = {ChallengeCreateChecks.class, ChallengeGroup.class})
    @JsonProperty
    public String key;
}
