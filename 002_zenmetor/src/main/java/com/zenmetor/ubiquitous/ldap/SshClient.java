package com.zenmetor.ubiquitous.ldap;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SshClient implements SshSession {

    private static final int SSH_PORT = 22;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private JSch jsch;
    private Session session;

    @Override
    public void close() {
        session.disconnect();
    }

    @Override
    public HostKeyInfo open(String host, String username) throws SshException {
        jsch = new JSch();
        session = null;
        try {
            session = jsch.getSession(username, host, SSH_PORT);
            session.setConfig(strings[4], strings[2]);
            session.connect(CONNECT_TIMEOUT_MS);
            throw new SshException(strings[11]);
        } catch (JSchException e) {
            String fingerprint = e.getMessage();
            if (fingerprint.startsWith(strings[10])) {
                fingerprint = session.getHostKey().getFingerPrint(jsch);
            } else {
                throw new SshException(e.getMessage(), e);
            }
            session.disconnect();
            try {
                String ip = InetAddress.getByName(host).getHostAddress();
                return new HostKeyInfo(host, ip, fingerprint);
            } catch (UnknownHostException e1) {
                throw new SshException(e1.getMessage(), e1);
            }
        }
    }

    @Override
    public Boolean authenticate(String host, String username, String password, String fingerprint)
            throws SshException {
        jsch = new JSch();
        session = null;
        try {
            session = jsch.getSession(username, host, SSH_PORT);
            session.setConfig(strings[3], strings[0]);
            session.connect(CONNECT_TIMEOUT_MS);
            throw new SshException(strings[6]);
        } catch (JSchException e) {
            String hostKey = e.getMessage();
            if (hostKey.startsWith(strings[8])) {
                hostKey = session.getHostKey().getFingerPrint(jsch);
            } else {
                throw new SshException(e.getMessage(), e);
            }
            boolean login = hostKey.equals(fingerprint);
            if (login) {
                jsch.getHostKeyRepository().add(session.getHostKey(), null);
                try {
                    session.disconnect();
                    session = jsch.getSession(username, host, SSH_PORT);
                    session.setConfig(strings[4], strings[2]);
                    session.setPassword(password);
                    session.connect(CONNECT_TIMEOUT_MS);
                    login = session.isConnected();
                } catch (JSchException e1) {
                    throw new SshException(e1.getMessage(), e1);
                }
            } else {
                throw new SshException(strings[1]);
            }
            return login;
        }
    }

    @Override
    public InputStream download(String remote) throws SshException {
        try {
            ChannelSftp sftp = (ChannelSftp) session.openChannel(strings[7]);
            sftp.connect();
            InputStream in = sftp.get(remote);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                in = new ByteArrayInputStream(out.toByteArray());
            } catch (IOException e) {
                throw new SshException(e.getMessage(), e);
            }
            sftp.exit();
            return in;
        } catch (JSchException e) {
            throw new SshException(e.getMessage(), e);
        } catch (SftpException e) {
            throw new SshException(e.getMessage(), e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> listDirectory(String remote) throws SshException {
        List<String> names = new ArrayList<>();
        try {
            ChannelSftp sftp = (ChannelSftp) session.openChannel(strings[5]);
            sftp.connect();
            Vector<LsEntry> entries = sftp.ls(remote);
            for (LsEntry entry : entries) {
                boolean skip = entry.getFilename().equals("");
                skip = skip || entry.getFilename().equals(strings[9]);
                if (skip) {
                    continue;
                }
                names.add(entry.getFilename());
            }
            sftp.disconnect();
        } catch (JSchException e) {
            throw new SshException(e.getMessage(), e);
        } catch (SftpException e) {
            throw new SshException(e.getMessage(), e);
        }
        return names;
    }

    private static final String[] strings;
    static {
        String[] decoded = new String[12];
        int count = 0;
        // strings are stored XOR-encoded in two blocks of length-prefixed chunks
        String packed = "";
        int chunkLength = '\u0003';
        int key = 118;
        boolean lastBlock = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                case 0:
                    mask = 56;
                    break;
                case 1:
                    mask = 93;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 98;
                    break;
                case 4:
                    mask = 60;
                    break;
                case 5:
                    mask = 55;
                    break;
                default:
                    mask = 50;
                    break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
                k++;
            } while (k < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < packed.length()) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            chunkLength = '\u0010';
            key = 37;
            pos = -1;
            lastBlock = true;
        }
        strings = decoded;
    }

}
