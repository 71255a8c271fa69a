package com.zenmetor.ubiquitous.radius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenmetor.ubiquitous.appliance.AuthRequest;
import com.zenmetor.ubiquitous.appliance.AuthenticationException;
import com.zenmetor.ubiquitous.config.BinaryValue;
import com.zenmetor.ubiquitous.config.ClientConfig;
import com.zenmetor.ubiquitous.config.FallbackDirectoryRef2;
import com.zenmetor.ubiquitous.config.UdpTransport;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class DirectoryResolverTest {

  private static final AuthRequest REQUEST = new AuthRequest(null);

  private static ClientConfig radius(String id) {
    return new ClientConfig(id, "radius-" + id, "radius" + id + ".example", 1812, new UdpTransport(),
        new BinaryValue("secret"), false, false);
  }

  @Test
  void aSingleRadiusDirectoryIsAskedItself() throws Exception {
    ClientConfig single = radius("1");

    String answer = DirectoryResolver.<String, ClientConfig>of(single).resolve(REQUEST, d -> d.getName());

    assertEquals("radius-1", answer);
  }

  @Test
  void aRadiusFallbackAsksTheBackupOnlyAfterThePrimaryFailsToAuthenticate() throws Exception {
    ClientConfig primary = radius("1");
    ClientConfig backup = radius("2");
    DirectoryResolver<String, ClientConfig> resolver =
        DirectoryResolver.of(new FallbackDirectoryRef2("3", "fallback", primary, backup));
    List<String> asked = new ArrayList<>();

    assertEquals("radius-1", resolver.resolve(REQUEST, d -> {
      asked.add(d.getName());
      return d.getName();
    }));
    assertEquals(List.of("radius-1"), asked);

    asked.clear();
    assertEquals("radius-2", resolver.resolve(REQUEST, d -> {
      asked.add(d.getName());
      if (d == primary) {
        throw new AuthenticationException("unreachable");
      }
      return d.getName();
    }));
    assertEquals(List.of("radius-1", "radius-2"), asked);

    asked.clear();
    assertThrows(AuthenticationException.class, () -> resolver.resolve(REQUEST, d -> {
      asked.add(d.getName());
      throw new AuthenticationException("down");
    }));
    assertEquals(List.of("radius-1", "radius-2"), asked);

    asked.clear();
    assertThrows(IllegalStateException.class, () -> resolver.resolve(REQUEST, d -> {
      asked.add(d.getName());
      throw new IllegalStateException();
    }));
    assertEquals(List.of("radius-1"), asked);
  }
}
