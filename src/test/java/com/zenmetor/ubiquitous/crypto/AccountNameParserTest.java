package com.zenmetor.ubiquitous.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;
import org.junit.jupiter.api.Test;

class AccountNameParserTest {

  @Test
  void splitsUserAtDomainAndDomainBackslashUser() {
    AccountName upn = AccountNameParser.parse("alice@corp.example");
    assertEquals("alice", upn.getName());
    assertEquals(Optional.of("corp.example"), upn.getDomain());

    AccountName legacy = AccountNameParser.parse("CORP\\SUB\\bob");
    assertEquals("bob", legacy.getName());
    assertEquals(Optional.of("CORP\\SUB"), legacy.getDomain());

    AccountName plain = AccountNameParser.parse("carol");
    assertEquals("carol", plain.getName());
    assertEquals(Optional.empty(), plain.getDomain());
  }
}
