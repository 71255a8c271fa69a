/*
 * Supplies the directory-reporting factory by building an LdapClient from the given directory
 * config, with or without a caller-supplied logger.
 */
package com.zenmetor.ubiquitous.ldap;

import com.zenmetor.ubiquitous.config.LdapDirectory;

import org.slf4j.Logger;

public class DefaultAuthenticatorFactory implements ReporterFactory {

  @Override
  public LdapClient createReporter(final LdapDirectory config) {
    return new LdapClient(config);
  }

  @Override
  public LdapClient createReporter(final LdapDirectory config, final Logger logger) {
    return new LdapClient(config, logger);
  }

}
