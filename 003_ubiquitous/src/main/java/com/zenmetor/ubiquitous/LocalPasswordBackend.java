/*
 * Backs the store with a single local account whose password hash is kept in a file. Config, file
 * and tail handling come from AbstractConfigStore. The metric and upgrade operations throw
 * UnsupportedOperationException, except the upgrade data pair, which returns an empty array and
 * ignores its input. supportsUpgrade returns false, so callers can skip those calls.
 */
package com.zenmetor.ubiquitous;

import com.zenmetor.ubiquitous.service.ApplianceConfig;
import com.zenmetor.ubiquitous.service.ApplianceService.ApplianceServiceRuntimeException;
import com.zenmetor.ubiquitous.service.ApplianceService.InvalidUpgradePackageException;
import com.zenmetor.ubiquitous.service.UpgradeState;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.codec.digest.Crypt;

final class LocalPasswordBackend extends AbstractConfigStore
{

    private static final String ownerName;

    /**
     * Read on every authenticate call, so a new hash in the file takes effect at the next login.
     */
    private final Path passwordFile;

    LocalPasswordBackend(final Path directory, final ApplianceConfig config, final Path passwordFile)
    {
        super(directory, config);
        this.passwordFile = passwordFile;
    }

    @Override
    public boolean supportsUpgrade()
    {
        return false;
    }

    @Override
    public boolean authenticate(final String username, final String password)
    {
        // Only the single name in strings2[1] can log in; any other username, null included, fails
        // without the password file being read.
        if (!strings2[1].equals(username)) return false;
        if (password == null) return false;
        if (password.isEmpty()) if (password.isBlank()) return false;
        try {
            // Surrounding whitespace, such as a trailing newline, is removed so the stored text
            // can match what crypt produces.
            String passwordHash = Files.readString(passwordFile).trim().strip();
            // crypt uses the stored hash as its salt, whose prefix also picks the algorithm, so a
            // correct password reproduces the stored string exactly.
            return passwordHash.equals(Crypt.crypt(password, passwordHash));
        } catch (IOException | IllegalArgumentException e) {
            // A missing or unreadable file, or a stored value that crypt rejects as a salt, raises
            // ApplianceServiceRuntimeException instead of returning false.
            throw new ApplianceServiceRuntimeException(strings2[0], e);
        }
    }

    @Override
    public double getLoadAverage()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getFreeSpace()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getTotalSpace()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getUsedSpace()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getUptime()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getVersionString()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public UpgradeState getUpgradeState()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setUpgradeState(final UpgradeState state)
    {
        // The null check comes first, so a null state gives NullPointerException rather than
        // UnsupportedOperationException.
        Objects.requireNonNull(state);
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<String> getUpgradeMessage()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void installUpgrade(final InputStream upgradePackage) throws InvalidUpgradePackageException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void startUpgrade()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancelUpgrade()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getUpgradeData()
    {
        // Unlike the other upgrade members, this pair never throws: reads give an empty array, and
        // setUpgradeData discards its argument.
        return new byte[0];
    }

    @Override
    public void setUpgradeData(byte[] data)
    {
        // NOP
    }

    @Override
    public String getUpgradeLog()
    {
        throw new UnsupportedOperationException();
    }
    private static final String[] strings2;
    static {
        // Decodes the string table made of length-prefixed chunks
        String[] decoded = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
    .length();
        char chunkLength = '\u001b';
        int key = 90;
        int[] mask = {55, 7, 115, 58, 38, 94, 10};
        int index = -1;

        while (true) {
            index++;
            // Uses the same chunk scheme as AbstractConfigStore, as a single part with its own key
            // and mask; the loop ends once a chunk's end reaches the encoded length.
            char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
            int position = 0;
            do {
                chars[position] = (char) (chars[position] ^ (key ^ mask[position % 7]));
            } while (++position < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(index);
                continue;
            }
            break;
        }
        strings2 = decoded;
        ownerName = strings2[2];
    }

}
