package com.zenmetor.ubiquitous.radius;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ExpiringSessionStoreTest {

  @Test
  void aStateIsFoundUnderItsNameUntilRemoved() {
    ExpiringSessionStore store = new ExpiringSessionStore();
    ChallengeState state = new ChallengeState("0a1b");

    store.put(state.getName(), state);

    assertNull(store.get("ffff"));
    assertSame(state, store.get("0a1b"));
    assertSame(state, store.get("0a1b"));
    assertSame(state, store.remove("0a1b"));
    assertNull(store.get("0a1b"));
    assertNull(store.remove("0a1b"));
  }
}
