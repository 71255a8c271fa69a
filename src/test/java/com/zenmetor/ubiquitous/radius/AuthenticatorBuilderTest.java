package com.zenmetor.ubiquitous.radius;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenmetor.client.LoginTCApplicationClient;
import com.zenmetor.client.LoginTCClient;
import com.zenmetor.client.LoginTCClient2;
import com.zenmetor.ubiquitous.config.BinaryValue;
import com.zenmetor.ubiquitous.config.HttpProxy;
import com.zenmetor.ubiquitous.config.HttpTrust;
import com.zenmetor.ubiquitous.config.LoginTcConfig;
import com.zenmetor.ubiquitous.config.ServiceConfig;
import com.zenmetor.ubiquitous.ldap.ExchangeFactory;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class AuthenticatorBuilderTest {

  @Test
  void theClientIsTheEndpointApplicationsOnTheTenantHost() {
    List<Object> asked = new ArrayList<>();
    ExchangeFactory factory = new ExchangeFactory() {
      @Override
      public LoginTCClient createExchange(String url, String token, HttpProxy proxy, HttpTrust security) {
        throw new AssertionError();
      }

      @Override
      public LoginTCApplicationClient createExchange(String url, String client, String secret, HttpProxy proxy,
          HttpTrust security) {
        asked.addAll(List.of(url, client, secret, proxy, security));
        return null;
      }

      @Override
      public LoginTCClient2 createExchange(String url, HttpProxy proxy, HttpTrust security) {
        throw new AssertionError();
      }
    };
    HttpProxy proxy = new HttpProxy("proxy.example", 3128, null, null);
    HttpTrust trust = new HttpTrust(true, List.of());

    new AuthenticatorBuilder(factory, proxy, trust, new LoginTcConfig("api.example", new BinaryValue("tenant-key")),
        new ServiceConfig("app-1", new BinaryValue("app-key"), 60, null)).build();

    assertEquals(List.of("api.example", "app-1", "app-key", proxy, trust), asked);
  }
}
