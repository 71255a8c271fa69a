/*
 * Checks one fixed user name against a crypt(3)-style hash kept in a file, and inherits log,
 * certificate and counter handling from AbstractFileWatcher. authenticate reads the file on every
 * call, so a changed hash takes effect at once, and matches hashes the candidate using the stored
 * value as salt. The secret is always empty and setSecret does nothing, isRunning reports false,
 * and the other appliance operations throw UnsupportedOperationException.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.ldap.ApplianceService;
import com.zenmetor.ubiquitous.ldap.AccessList;
import com.zenmetor.ubiquitous.ldap.CertificateChain;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.codec.digest.Crypt;

final class CryptPasswordChecker extends AbstractFileWatcher {

    private static final String[] strings;

    // Unpacks the encoded string table
    static {
        // Same chunked layout as the parent's table: one segment of three entries, first chunk 12
        // characters, decoded with this class's own key.
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 12;
        int position = -1;
        while (true) {
            position++;
            decoded[count++] = decode(packed.substring(position, position + chunkLength));
            if ((position += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(position);
        }
        strings = decoded;
    }

    private final Path passwordFile;
    /**
     * Static initializers run in textual order, so this reads the table only after the block above
     * has filled it.
     */
    private static final String passwordPrefix = strings[0];

    CryptPasswordChecker(Path directory, CertificateChain certificateChain, Path passwordFile) {
        super(directory, certificateChain);
        this.passwordFile = passwordFile;
    }

    /**
     * Same cyclic XOR as the parent's decode, but with a fixed key 86 and different masks; an
     * empty chunk likewise throws ArrayIndexOutOfBoundsException.
     */
    private static String decode(String chunk) {
        char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 10;
                    break;
                case 2:
                    mask = 108;
                    break;
                case 3:
                    mask = 114;
                    break;
                case 4:
                    mask = 2;
                    break;
                case 5:
                    mask = 57;
                    break;
                default:
                    mask = 82;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (86 ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    @Override
    public byte[] getSecret()
	{
        // A new empty array on each call.
        return new byte[0];
    }

    @Override
    public boolean authenticate(String username, String password) {
		// Calling equals on the table entry makes a null username return false instead of
		// throwing.
		if( strings[1].equals(username) )
		{
            if( password != null )
			{
                // Only the empty string is rejected here, since every empty string is also blank;
                // a whitespace-only password goes on to hashing.
                if( password.isEmpty() && password.isBlank() )
				{
                    return false;
                }
                else 
				{
                    String salt;
                    try
					{
                        // The whole file is read on each call, and surrounding whitespace,
                        // including a trailing newline, is removed. The result is both the salt
                        // and the expected hash.
                        salt = Files.readString(passwordFile).trim().strip();
                        return matches(salt, password);
                    } 
					catch (IOException|IllegalArgumentException e)
					{
                        throw new ApplianceService.ApplianceServiceRuntimeException(strings[2], e);
                    }
                }
            }
			else
			{
                return false;
            }
        }
		else
		{
            return false;
        }
    }

    /**
     * Crypt takes the algorithm and salt from the prefix of the stored value and ignores the hash
     * part after it. Its output repeats that prefix, so a stored "$6$abc$H" matches exactly when
     * crypt(password) produces "$6$abc$" followed by the same H.
     */
    static boolean matches(String salt, String password) {
        String hash = Crypt.crypt(password, salt);
        return salt.equals(hash);
    }

    @Override
    public void setSecret(byte[] secret) {
    }
	
    @Override
    public boolean isRunning() { return false; }

    @Override
    public void reboot() { throw new UnsupportedOperationException(); }
	
    @Override
    public double getCpuUsage() { throw new UnsupportedOperationException(); }

    @Override
    public long getMemoryTotal() throws UnsupportedOperationException { throw new UnsupportedOperationException(); }

    @Override
    public long getMemoryFree() throws UnsupportedOperationException { throw new UnsupportedOperationException(); }

    @Override
    public long getDiskTotal() { throw new UnsupportedOperationException(); }

    @Override
    public long getDiskFree() { throw new UnsupportedOperationException(); }

    @Override
    public String getHostname() { throw new UnsupportedOperationException(); }

    @Override
    public String getSerialNumber() { throw new UnsupportedOperationException(); }

    @Override
    public AccessList getAllowedHosts() { throw new UnsupportedOperationException(); }

    @Override
    public void setAllowedHosts(AccessList hostList) { Objects.requireNonNull(hostList); throw new UnsupportedOperationException(); }

    @Override
    public void shutdown() { throw new UnsupportedOperationException(); }

    @Override
    public Optional<String> getLicenseKey() { throw new UnsupportedOperationException(); }

    @Override
    public void installUpgrade(InputStream bundle) throws ApplianceService.InvalidUpgradePackageException { throw new UnsupportedOperationException(); }
}
