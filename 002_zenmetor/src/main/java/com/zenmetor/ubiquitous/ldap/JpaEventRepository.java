package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.e.Event;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityTransaction;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Database JPA persistence class for informational event data.
 */
@ApplicationScoped
public class JpaEventRepository implements EventRepository, AutoCloseable {
    @Inject
    protected EntityManagerFactory entityManagerFactory;
    private static final String[] strings;

    // Decodes the lookup strings used by this class.
    static {
        int[] masks = { 83, 10, 38, 96, 8, 47, 28 };
        String[] decoded = new String[12];
        int count = 0;
        String data = "";
        int length = "".length();
        char size = '\u0005';
        int key = 103;
        boolean lastPart = false;
        int index = -1;
        while (true) {
            index++;
            char[] chars = data.substring(index, index + size).toCharArray();
            int pos = 0;
            do {
                chars[pos] = (char) (chars[pos] ^ (key ^ masks[pos % 7]));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            index += size;
            if (index < length) {
                size = data.charAt(index);
            } else if (lastPart) {
                break;
            } else {
                data = "";
                length = "".length();
                size = '\u0007';
                key = 26;
                lastPart = true;
                index = -1;
            }
        }
        strings = decoded;
    }

    public JpaEventRepository() {
    }

    public JpaEventRepository(EntityManagerFactory entityManagerFactory) {
        this.entityManagerFactory = Objects.requireNonNull(entityManagerFactory);
    }

    public EntityManagerFactory getEntityManagerFactory() {
        return entityManagerFactory;
    }

    private final ThreadLocal<EntityManager> currentManager = new ThreadLocal<>();

    public void openSession() {
        EntityManager session = currentManager.get();
        if (session != null) {
            throw new IllegalStateException(strings[9]);
        }
        currentManager.set(entityManagerFactory.createEntityManager());
    }

    @Override
    public void close() {
        EntityManager session = currentManager.get();
        if (session == null) {
            throw new IllegalStateException(strings[11]);
        }
        session.close();
        currentManager.remove();
    }

    public EntityManager currentSession() {
        EntityManager em = currentManager.get();
        if (em == null) {
            throw new IllegalStateException(strings[6]);
        }
        return em;
    }

    @Override
    public void save(Object event) {
        EntityManager em = currentSession();
        EntityTransaction tr = em.getTransaction();
        tr.begin();
        try {
            // a new or detached event is merged, which inserts or updates it
            if (em.contains(event)) {
                em.persist(event);
            } else {
                em.merge(event);
            }
            tr.commit();
        } catch (Exception e) {
            if (tr.isActive()) {
                tr.rollback();
            }
            throw e;
        }
    }

    @Override
    public void delete(Object event) {
        EntityManager em = currentSession();
        EntityTransaction tr = em.getTransaction();
        tr.begin();
        try {
            if (em.contains(event)) {
                em.remove(event);
            } else {
                em.remove(em.merge(event));
            }
            tr.commit();
        } catch (Exception e) {
            if (tr.isActive()) {
                tr.rollback();
            }
            throw e;
        }
    }

    @Override
    public void refresh(Object managedInstance) {
        EntityManager em = currentSession();
        EntityTransaction tr = em.getTransaction();
        tr.begin();
        try {
            if (em.contains(managedInstance)) {
                em.refresh(managedInstance);
            }
            tr.commit();
        } catch (Exception e) {
            if (tr.isActive()) {
                tr.rollback();
            }
            throw e;
        }
    }

    @Override
    public List<EventMarker> findSummaries(Instant since, Instant until) {
        EntityManager em = currentSession();
        // @formatter:off
        return em
                .createQuery(strings[4], Object[].class)
                .setParameter(strings[2], since.toEpochMilli())
                .setParameter(strings[7], until.toEpochMilli())
                .getResultList().stream().map(os -> new EventMarker(
                            (Event.Type) os[0]
                        ,   (Long) os[1]))
                .toList();
        // @formatter:on
    }

    @Override
    public List<NamedCounter> findTopTypes(Event.Type scope, Instant since, Instant until, int limit) {
        EntityManager em = currentSession();
        // @formatter:off
        return em
                .createQuery(strings[5], Object[].class)
                .setParameter(strings[10], since.toEpochMilli())
                .setParameter(strings[7], until.toEpochMilli())
                .setParameter(strings[8], scope)
                .setMaxResults(limit)
                .getResultList()
                .stream()
                .map(os -> new NamedCounter(
                            (String) os[0]
                        ,   (Long) os[1]))
                .toList();
        // @formatter:on
    }

    @Override
    public Optional<Event> findEvent(int offset) {
        EntityManager em = currentSession();
        // @formatter:off
        var rows = em
                .createQuery(strings[3], Event.class)
                .setFirstResult(offset)
                .setMaxResults(1)
                .getResultList();
        // @formatter:on
        var first = rows.isEmpty() ? null : rows.getFirst();
        return Optional.ofNullable(first);
    }

    @Override
    public void deleteBefore(Instant anchor) {
        EntityManager em = currentSession();
        EntityTransaction tr = em.getTransaction();
        tr.begin();
        try {
            // @formatter:off
            em.createQuery(strings[1])
                    .setParameter(strings[0], anchor.toEpochMilli())
                    .executeUpdate();
            // @formatter:on
            tr.commit();
        } catch (Exception e) {
            if (tr.isActive()) {
                tr.rollback();
            }
            throw e;
        }
    }

}
