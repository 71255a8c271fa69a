/*
 * Exposes an EntityManagerFactory held in a static field as an application-scoped CDI bean.
 * setEntityManagerFactory must run before the bean is first used, because the producer only reads
 * the field.
 */
package com.zenmetor.ubiquitous.cdi;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.persistence.EntityManagerFactory;

@ApplicationScoped
public class EntityManagerFactoryProducer {

    private static volatile EntityManagerFactory entityManagerFactory;

    public static void setEntityManagerFactory(EntityManagerFactory entityManagerFactory_) {
        entityManagerFactory = entityManagerFactory_;
    }

    @Produces
    @ApplicationScoped
    /* package */EntityManagerFactory produceEntityManagerFactory() {
        return entityManagerFactory;
    }
}
