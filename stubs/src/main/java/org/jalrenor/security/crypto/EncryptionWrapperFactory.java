// Stand-in for the maker's crypto library: builds AES wrappers from a hex key.
package org.jalrenor.security.crypto;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HexFormat;

public final class EncryptionWrapperFactory {

    private EncryptionWrapperFactory() {
    }

    /**
     * The key text is hex: 32 or 64 digits for a 16 or 32 byte AES key.
     */
    public static EncryptionWrapper aesKeyWrapperFromString(String key) {
        return new EncryptionWrapper(HexFormat.of().parseHex(key.trim()));
    }

    public static EncryptionWrapper aesKeyWrapperFromFile(File keyFile) {
        try {
            return aesKeyWrapperFromString(Files.readString(keyFile.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read key file " + keyFile, e);
        }
    }
}
