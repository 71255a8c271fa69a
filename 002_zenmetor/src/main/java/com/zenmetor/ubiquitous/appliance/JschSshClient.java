package com.zenmetor.ubiquitous.appliance;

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

public class JschSshClient implements SshClient {

	private static final int port = 22;
	private static final int timeoutMillis = 5000;
	private JSch jsch;
	private Session session;
	private static final String[] strings = decodeStrings();

	@Override
	public void close() {
		this.session.disconnect();
	}

	@Override
	public HostProbeResult openChannel(final String host, final String username) throws SshException {
		this.jsch = new JSch();
		this.session = null;
		String fingerprint;
		try {
			this.session = jsch.getSession(username, host, port);
			session.setConfig(strings[7], strings[4]);
			session.connect(timeoutMillis);
			throw new SshException(strings[2]); // a successful connect without credentials is treated as an error
		} catch (final JSchException jse) {
			if (jse.getMessage().startsWith(strings[6])) {
				// the host key is still available from the session after the failed connect
				fingerprint = session.getHostKey().getFingerPrint(jsch);
			} else {
				throw new SshException(jse.getMessage(), jse);
			}
		}
		session.disconnect();
		try {
			final String hostname = InetAddress.getByName(host).getHostAddress();
			return new HostProbeResult(host, hostname, fingerprint);
		} catch (final UnknownHostException uhe) {
			throw new SshException(uhe.getMessage(), uhe);
		}
	}

	@Override
	public Boolean authenticate(final String host, final String username, final String password, final String expectedFingerprint) throws SshException {
		this.jsch = new JSch();
		this.session = null;
		String fingerprint;
		try {
			this.session = jsch.getSession(username, host, port);
			session.setConfig(strings[1], strings[0]);
			session.connect(timeoutMillis);
			throw new SshException(strings[10]); // a successful connect without credentials is treated as an error
		} catch (final JSchException jse) {
			if (jse.getMessage().startsWith(strings[8])) {
				// the host key is still available from the session after the failed connect
				fingerprint = session.getHostKey().getFingerPrint(jsch);
			} else {
				throw new SshException(jse.getMessage(), jse);
			}
		}
		if (fingerprint.equals(expectedFingerprint) == false) {
			throw new SshException(strings[9]);
		}
		jsch.getHostKeyRepository().add(session.getHostKey(), null);
		boolean authenticated = false;
		try {
			session.disconnect();
			session = jsch.getSession(username, host, port);
			session.setConfig(strings[1], strings[0]);
			session.setPassword(password);
			session.connect(timeoutMillis);
			authenticated = session.isConnected();
		} catch (final JSchException jse) {
			throw new SshException(jse.getMessage(), jse);
		}
		return authenticated;
	}

	@Override
	public InputStream readFile(final String pathToFile) throws SshException {
		ChannelSftp channel;
		try {
			channel = (ChannelSftp) session.openChannel(strings[3]);
			channel.connect();
			final InputStream is = channel.get(pathToFile);
			final ByteArrayInputStream result;
			try {
				final ByteArrayOutputStream output = new ByteArrayOutputStream();
				is.transferTo(output);
				result = new ByteArrayInputStream(output.toByteArray());
			} catch (final IOException ioe) {
				throw new SshException(ioe.getMessage(), ioe);
			}
			channel.exit();
			return result;
		} catch (final JSchException jse) {
			throw new SshException(jse.getMessage(), jse);
		} catch (final SftpException sfe) {
			throw new SshException(sfe.getMessage(), sfe);
		}
	}

	@Override
	public List<String> listDirectory(final String pathToDirectory) throws SshException {
		final List<String> result = new ArrayList<>();
		try {
			final ChannelSftp channel = (ChannelSftp) session.openChannel(strings[11]);
			channel.connect();
			final Vector<LsEntry> files = channel.ls(pathToDirectory);
			for (LsEntry file : files) {
				if (file.getFilename().equals("")) {
					continue;
				}
				if (file.getFilename().equals(strings[5])) {
					continue;
				}
				result.add(file.getFilename());
			}
			channel.disconnect();
		} catch (final JSchException jse) {
			throw new SshException(jse.getMessage(), jse);
		} catch (final SftpException sfe) {
			throw new SshException(sfe.getMessage(), sfe);
		}
		return result;
	}

	// Decodes the string table from its length-prefixed encoded chunks.
	private static String[] decodeStrings() {
		final String[] decoded = new String[12];
		int count = 0;
		String blob = "";
		int limit = "".length();
		int chunkLength = '\u0003';
		int offset = -1;
		int key = 95;
		boolean lastBlob = false;
		while (true) {
			offset++;
			decoded[count++] = decode(blob.substring(offset, offset + chunkLength), key);
			offset += chunkLength;
			if (offset < limit) {
				chunkLength = blob.charAt(offset);
			} else if (lastBlob) {
				return decoded;
			} else {
				blob = "";
				limit = "".length();
				chunkLength = '\u0014';
				offset = -1;
				key = 96;
				lastBlob = true;
			}
		}
	}

	private static String decode(final String chunk, final int key) {
		final char[] chars = chunk.toCharArray();
		int index = 0;
		do {
			final int mask;
			switch (index % 7) {
			case 0:
				mask = 50;
				break;
			case 1:
				mask = 120;
				break;
			case 2:
				mask = 107;
				break;
			case 3:
				mask = 85;
				break;
			case 4:
				mask = 95;
				break;
			case 5:
				mask = 77;
				break;
			default:
				mask = 58;
				break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

}
