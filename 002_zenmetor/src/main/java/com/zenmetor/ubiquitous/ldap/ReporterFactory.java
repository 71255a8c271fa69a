package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.LdapDirectory;

import org.slf4j.Logger;

/**
 * Abstract factory for reporter connectors.
 * 
 */
public interface ReporterFactory {
    /**
     * Create instance of an LDAP connector.
     * 
     * @param bf LDAP config
     * @return a configured connector instance
     */
    LdapClient createReporter(LdapDirectory bf);

    /**
     * Create instance of an LDAP connector.
     * 
     * @param bf     LDAP config
     * @param logger a logger
     * @return a configured connector instance
     */
    LdapClient createReporter(LdapDirectory bf, Logger logger);
}
