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
     * @param directory LDAP config
     * @return a configured connector instance
     */
    LdapClient createReporter(LdapDirectory directory);

    /**
     * Create instance of an LDAP connector.
     * 
     * @param directory LDAP config
     * @param logger a logger
     * @return a configured connector instance
     */
    LdapClient createReporter(LdapDirectory directory, Logger logger);
}
