package com.zenmetor.ubiquitous.appliance;

import java.io.InputStream;
import java.util.List;

public interface SshClient extends AutoCloseable {

    HostProbeResult openChannel(String hostname, String command) throws SshException;

    Boolean authenticate(String host, String username, String password, String keyFile) throws SshException;

    InputStream readFile(String path) throws SshException;

    List<String> listDirectory(String path) throws SshException;

    @Override
    void close();
}
