package com.zenmetor.ubiquitous.e;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.persistence.Persistence;
import java.time.Instant;
import java.util.Map;
import org.flywaydb.core.Flyway;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

class EventPersistenceTest {

  @Test
  void eventIsStoredInTheMigratedTableAndReadBack() {
    var dataSource = new JdbcDataSource();
    dataSource.setURL("jdbc:h2:mem:events;DB_CLOSE_DELAY=-1");
    Flyway.configure().dataSource(dataSource).load().migrate();

    try (var factory = Persistence.createEntityManagerFactory("ubiquitous",
            Map.of("jakarta.persistence.nonJtaDataSource", dataSource));
        var em = factory.createEntityManager()) {
      var created = Instant.ofEpochMilli(1_700_000_000_123L);
      var event = new Event("0b3f5c1e-8d2a-4c47-9f1e-3a6b7c8d9e0f", created, Event.Type.IP_ADDRESS_BLOCK, "192.0.2.7");
      em.getTransaction().begin();
      em.persist(event);
      em.getTransaction().commit();
      em.clear();

      UbiquitousEntity stored = em.find(Event.class, "0b3f5c1e-8d2a-4c47-9f1e-3a6b7c8d9e0f");
      assertEquals(event, stored);
      assertEquals(created, stored.getCreatedInstant());
      assertArrayEquals(new Object[] {Event.Type.IP_ADDRESS_BLOCK, "192.0.2.7"},
          em.createQuery("select e.type, e.username from Event e", Object[].class).getSingleResult());
    }
  }
}
