package com.zenmetor.ubiquitous.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.zenmetor.ubiquitous.api.model.group.HttpProxyGroup;
import com.zenmetor.ubiquitous.api.model.group.KeyPairRequestGroup;
import com.zenmetor.ubiquitous.api.model.group.SyslogGroup;
import com.zenmetor.ubiquitous.api.model.group.ValidationGroup;
import com.zenmetor.ubiquitous.model.group.PasswordGroup;
import com.zenmetor.ubiquitous.config.BinaryValue;
import com.zenmetor.ubiquitous.validation.ConstraintValidatorRunner;
import com.zenmetor.ubiquitous.validation.ProxyConstraintValidator;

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
        request.sans = List.of("radius");
        var runner = new ConstraintValidatorRunner();
        assertTrue(runner.validate(request, KeyPairRequestGroup.class).isEmpty());

        request.commonName = "-radius";
        request.sans = List.of("ok.example.com", "no spaces");
        assertEquals(Set.of("commonName", "sans[1].<list element>"), fields(runner.validate(request, KeyPairRequestGroup.class)));

        request.sans = null;
        assertEquals(Set.of("commonName", "sans"), fields(runner.validate(request, KeyPairRequestGroup.class)));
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

    @Test
    void syslogNeedsAHostAPortATransportAndAFacility() {
        var syslog = new SyslogSettings();
        syslog.host = "logs.example.com";
        syslog.port = 514;
        syslog.transport = "UDP";
        syslog.facility = "LOCAL7";
        var runner = new ConstraintValidatorRunner();
        assertTrue(runner.validate(syslog, SyslogGroup.class).isEmpty());

        syslog.host = null;
        syslog.port = 0;
        syslog.transport = "HTTP";
        syslog.facility = "LOCAL8";
        assertEquals(Set.of("host", "port", "transport", "facility"), fields(runner.validate(syslog, SyslogGroup.class)));
    }

    @Test
    void httpProxyNeedsAHostAndAPasswordWithItsUsernameUnlessOneIsStored() {
        var fresh = new ConstraintValidatorRunner().withConstraintValidator(new ProxyConstraintValidator());
        assertTrue(fresh.validate(new HttpProxy("proxy.example.com", 3128, "alice", "pw"), HttpProxyGroup.class).isEmpty());
        assertTrue(fresh.validate(new HttpProxy("proxy.example.com", null, null, null), HttpProxyGroup.class).isEmpty());
        assertEquals(Set.of(""), fields(fresh.validate(new HttpProxy("proxy.example.com", 3128, "alice", null), HttpProxyGroup.class)));
        assertEquals(Set.of("host", "username"), fields(fresh.validate(new HttpProxy(" ", 3128, " ", "pw"), HttpProxyGroup.class)));

        var stored = new com.zenmetor.ubiquitous.config.HttpProxy("proxy.example.com", 3128, "alice", new BinaryValue("pw"));
        var update = new ConstraintValidatorRunner().withConstraintValidator(new ProxyConstraintValidator(stored));
        assertTrue(update.validate(new HttpProxy("proxy.example.com", 3128, "alice", null), HttpProxyGroup.class).isEmpty());
    }

    @Test
    void ntpSettingsNeedTheEnabledField() throws Exception {
        var mapper = new ObjectMapper();
        assertTrue(mapper.readValue("{\"enabled\":true,\"servers\":[\"pool.ntp.org\"]}", NtpSettingsView.class).enabled);
        assertThrows(MismatchedInputException.class, () -> mapper.readValue("{\"servers\":[]}", NtpSettingsView.class));
    }
}
