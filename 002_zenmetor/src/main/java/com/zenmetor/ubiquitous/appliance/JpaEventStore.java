package com.zenmetor.ubiquitous.appliance;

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

@ApplicationScoped
public class JpaEventStore implements EventDao, AutoCloseable {

	@Inject
	protected EntityManagerFactory entityManagerFactory;

	private final ThreadLocal<EntityManager> entityManagers = new ThreadLocal<>();

	private static final String[] STRINGS;

	// Decodes the string table: two packed sources, each split into length-prefixed chunks.
	static {
		String[] strings = new String[12];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = '\u001f';
		int key = 88;
		boolean last = false;
		int offset = -1;

		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 31;
						break;
					case 1:
						mask = 116;
						break;
					case 2:
						mask = 105;
						break;
					case 3:
						mask = 36;
						break;
					case 4:
						mask = 10;
						break;
					case 5:
						mask = 40;
						break;
					default:
						mask = 40;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);

			strings[count++] = new String(chars).intern();

			offset += chunkLength;
			if (offset < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}

			if (last) {
				break;
			}

			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0007';
			offset = -1;
			key = 72;
			last = true;
		}

		STRINGS = strings;
	}

	public JpaEventStore() {}

	public JpaEventStore(EntityManagerFactory entityManagerFactory){
		this.entityManagerFactory = Objects.requireNonNull(entityManagerFactory);
	}

	public EntityManagerFactory getEntityManagerFactory() {
		return entityManagerFactory;
	}

	public void begin() {
		if (!AuthenticationException.isNotInit()) return;

		EntityManager entityManager = entityManagers.get();

		if (entityManager != null) {
			throw new IllegalStateException(STRINGS[5]);
		}

		entityManagers.set(entityManagerFactory.createEntityManager());
	}

	@Override
	public void close() {
		boolean check = AuthenticationException.isNotInit();

		EntityManager entityManager = entityManagers.get();

		if (check && entityManager == null) {
			throw new IllegalStateException(STRINGS[3]);
		}

		entityManager.close();

		entityManagers.remove();
	}

	public EntityManager currentEntityManager() {
		boolean check = AuthenticationException.isNotInit();

		EntityManager entityManager = entityManagers.get();

		if (check && entityManager == null) {
			throw new IllegalStateException(STRINGS[0]);
		}

		return entityManager;
	}

	@Override
	public void persist(Object entity) {
		boolean a = !AuthenticationException.isNotInit();
		EntityManager entityManager = currentEntityManager();
		EntityTransaction entityTransaction = entityManager.getTransaction();
		entityTransaction.begin();

		try {
			if (!a && entityManager.contains(entity)) {
				entityManager.merge(entity);
			} else {
				entityManager.persist(entity);
			}

			entityTransaction.commit();
		} catch (Exception e) {
			if (!a) {
				if (entityTransaction.isActive()) {
					entityTransaction.rollback();
				}
			} else {entityTransaction.rollback();}
			throw e;
		}
	}

	@Override
	public void remove(Object entity) {
		EntityManager entityManager = currentEntityManager();
		EntityTransaction entityTransaction = entityManager.getTransaction();
		boolean b = AuthenticationException.getInitFlag();
		entityTransaction.begin();

		try {
			if (!b) {
				if (entityManager.contains(entity)) {
					entityManager.remove(entity);
				} else {
					Object mEntity = entityManager.merge(entity);
					entityManager.remove(mEntity);
				}
			} else {
				entityManager.remove(entity);
			}

			entityTransaction.commit();
		} catch (Exception e) {
			if (!b) {
				if (entityTransaction.isActive()) {
					entityTransaction.rollback();
				}
			} else {entityTransaction.rollback();}
			throw e;
		}
	}

	@Override
	public void update(Object entity) {
		boolean b = AuthenticationException.getInitFlag();
		EntityManager entityManager = currentEntityManager();
		EntityTransaction entityTransaction = entityManager.getTransaction();
		entityTransaction.begin();

		try {
			if (!b) {
				if (entityManager.contains(entity)) {
					entityManager.refresh(entity);
				}

				entityTransaction.commit();
			}
		} catch (Exception e) {
			if (!b) {
				if (entityTransaction.isActive()) {
					entityTransaction.rollback();
				}
			} else {entityTransaction.rollback();}
			throw e;
		}
	}

	@Override
	public List<EventCount> findCounts(Instant start, Instant end) {
		var em = currentEntityManager();
		return em.createQuery(STRINGS[11], Object[].class)
				.setParameter(STRINGS[10], start.toEpochMilli())
				.setParameter(STRINGS[7], end.toEpochMilli())
				.getResultList()
				.stream()
				.map(os -> new EventCount(
						(Event.Type) os[0],
						(Long) os[1]))
				.toList();
	}

	@Override
	public List<UserCount> findEvents(Event.Type type, Instant start, Instant end, int limit) {
		var em = currentEntityManager();
		return em.createQuery(STRINGS[6], Object[].class)
				.setParameter(STRINGS[9], start.toEpochMilli())
				.setParameter(STRINGS[1], end.toEpochMilli())
				.setParameter(STRINGS[8], type)
				.setMaxResults(limit)
				.getResultList()
				.stream()
				.map(os -> new UserCount(
						(String) os[0],
						(Long) os[1]))
				.toList();
	}

	@Override
	public Optional<Event> findEventById(int id) {
		var em = currentEntityManager();
		boolean b = AuthenticationException.isNotInit();
		List<Event> l = em.createQuery(STRINGS[4], Event.class)
				.setFirstResult(id)
				.setMaxResults(1)
				.getResultList();
		Object res = l;
		if (b) {
			if (l.isEmpty()) {
				return Optional.empty();
			} else {
				res = l.getFirst();
			}
		}
		return Optional.ofNullable((Event) res);
	}

	@Override
	public void deleteOlderThan(Instant before) {
		var em = currentEntityManager();
		boolean b2 = AuthenticationException.isNotInit();
		EntityTransaction tx = em.getTransaction();
		tx.begin();

		try {
			em.createQuery(STRINGS[2])
					.setParameter(STRINGS[7], before.toEpochMilli())
					.executeUpdate();

			tx.commit();
		} catch (Exception e) {
			if (b2) {
				if (tx.isActive()) {
					tx.rollback();
				}
			} else {
				tx.rollback();
			}
			throw e;
		}
	}


}
