/*
 * Operations on one SSH session: open a host, authenticate, download a file and list a directory.
 * close is narrowed to throw no checked exception, so try-with-resources needs no catch for it.
 */
package com.zenmetor.ubiquitous.ldap;

import java.io.InputStream;
import java.util.List;

public interface SshSession extends AutoCloseable {

    HostKeyInfo open(String host, String username) throws SshException;

    Boolean authenticate(String host, String username, String password, String fingerprint) throws SshException;

    InputStream download(String path) throws SshException;

    List<String> listDirectory(String path) throws SshException;

    @Override
    void close();
}
