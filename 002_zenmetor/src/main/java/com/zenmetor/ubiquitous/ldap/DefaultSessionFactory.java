package com.zenmetor.ubiquitous.ldap;

public class DefaultSessionFactory implements ConnectorFactory {

  @Override
  public RemoteConfigImporter connect(final ByteSink config, final String key) {
    final SshClient connector = new SshClient();

    return new RemoteConfigImporter(connector, config, key);
  }
}
