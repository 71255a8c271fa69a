/*
 * Opens a remote config importer by creating a fresh SshClient for each call and passing it the
 * given ByteSink and host.
 */
package com.zenmetor.ubiquitous.ldap;

public class DefaultSessionFactory implements ConnectorFactory {

  @Override
  public RemoteConfigImporter connect(final ByteSink random, final String host) {
    final SshClient session = new SshClient();

    return new RemoteConfigImporter(session, random, host);
  }
}
