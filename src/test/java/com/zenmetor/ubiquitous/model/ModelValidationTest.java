package com.zenmetor.ubiquitous.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmetor.ubiquitous.api.model.group.KeyPairRequestGroup;
import com.zenmetor.ubiquitous.api.model.group.ValidationGroup;
import com.zenmetor.ubiquitous.model.group.PasswordGroup;
import com.zenmetor.ubiquitous.validation.ConstraintValidatorRunner;

import jakarta.validation.ConstraintViolation;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ModelValidationTest {

    private static Set<String> fields(Set<? extends ConstraintViolation<?>> violations) {
        return violations.stream().map(v -> v.getPropertyPath().toString()).collect(Collectors.toSet());
    }

    @Test
    void legacyImportCredentialsNeedAHostnameOrIpv4AddressAndTheFixedUser() {
        var runner = new ConstraintValidatorRunner();
        assertTrue(runner.validate(new InitialVerificationRequest("connector.example.com", "logintc-user", "pw"), ValidationGroup.class).isEmpty());
        assertTrue(runner.validate(new InitialVerificationRequest("192.168.1.20", "logintc-user", "pw"), ValidationGroup.class).isEmpty());

        assertEquals(Set.of("host", "username", "password"),
                fields(runner.validate(new InitialVerificationRequest("bad_host!", "root", " "), ValidationGroup.class)));
        assertEquals(Set.of("host"),
                fields(runner.validate(new InitialVerificationRequest("10.0.0.300", "logintc-user", "pw"), ValidationGroup.class)));
        assertEquals(Set.of("fingerprint"),
                fields(runner.validate(new VerificationRequest("10.0.0.3", "logintc-user", "pw", ""), ValidationGroup.class)));
    }

    @Test
    void keyPairRequestChecksTheCommonNameAndEachAlternativeName() {
        var request = new ServerKeyPairRequest();
        request.commonName = "radius.example.com";
        request.sans = List.of("radius", "10.1.2.3");
        var runner = new ConstraintValidatorRunner();
        assertTrue(runner.validate(request, KeyPairRequestGroup.class).isEmpty());

        request.commonName = "-radius";
        request.sans = List.of("ok.example.com", "no spaces");
        assertEquals(Set.of("commonName", "sans[1].<list element>"), fields(runner.validate(request, KeyPairRequestGroup.class)));
    }

    @Test
    void passwordChangeNeedsBothFieldsAndTheyMustMatch() {
        var request = new PasswordRequest();
        request.password = "secret-1";
        request.passwordConfirmation = "secret-1";
        var runner = new ConstraintValidatorRunner();
        assertTrue(runner.validate(request, PasswordGroup.class).isEmpty());

        request.passwordConfirmation = "secret-2";
        assertEquals(Set.of(""), fields(runner.validate(request, PasswordGroup.class)));

        request.passwordConfirmation = null;
        assertEquals(Set.of("", "passwordConfirmation"), fields(runner.validate(request, PasswordGroup.class)));
    }
}
