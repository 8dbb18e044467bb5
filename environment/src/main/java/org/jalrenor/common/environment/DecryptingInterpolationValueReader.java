/*
 * Decrypts property values as they are read for interpolation, using an EncryptionWrapper built
 * from a master key held in the properties, either as key text or as the path of a key file.
 * configure must run before read, since read uses the wrapper that configure stores.
 * AbstractProperties.setPropertyInterpolationValueReader calls configure with the owning
 * properties, and DefaultNodeProperties.reload calls it again so the key is read anew. The two
 * setting names and the file system are fixed at construction.
 */
package org.jalrenor.common.environment;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;

import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.jalrenor.security.crypto.result.DecryptionStringResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatically provides the capability of decrypting values from properties configured (either with a master key file or a master key definition)
 *
 */
public class DecryptingInterpolationValueReader implements PropertyInterpolationValueReader {

    private static final Logger log = LoggerFactory.getLogger(DecryptingInterpolationValueReader.class);

    public static final String MASTER_KEY_FILE_PROPERTY_NAME = "shared.security.masterKeyFile";
    public static final String MASTER_KEY_DATA_PROPERTY_NAME = "shared.security.masterKey";

    protected final String masterKeyFilePropertyName;
    protected final String masterKeyPropertyName;
    protected final FileSystem fileSystem;

    /**
     * Null until configure succeeds.
     */
    protected EncryptionWrapper encryptionWrapper;

    /**
     * Uses MASTER_KEY_FILE_PROPERTY_NAME, MASTER_KEY_DATA_PROPERTY_NAME, FileSystems.getDefault()
     */
    public DecryptingInterpolationValueReader() {
        this(MASTER_KEY_FILE_PROPERTY_NAME, MASTER_KEY_DATA_PROPERTY_NAME, FileSystems.getDefault());
    }

    @Override
    public String read(String propertyName, String propertyValue) {
        // Each value goes to the wrapper's decryptIfNeeded, and the decrypted data of the result
        // is returned; the wrapper decides which values need decrypting.
        DecryptionStringResult result = getEncryptionWrapper().decryptIfNeeded(propertyValue);
        return result.getDecryptedData();
    }

    @Override
    public void configure(Properties properties) {
        // The field is assigned only after loading returns, so a failure leaves the previous
        // wrapper in place.
        encryptionWrapper = loadEncryptionWrapper(properties);
    }

    protected EncryptionWrapper loadEncryptionWrapper(Properties properties) {
        EncryptionWrapper loadedEncryptionWrapper;
        // The key text setting is checked first, so when both settings are present the key file
        // setting is ignored.
        if (properties.contains(masterKeyPropertyName)) {
            log.info("Property automatic decryption is enabled (found property {})", masterKeyPropertyName);
            loadedEncryptionWrapper = EncryptionWrapperFactory.aesKeyWrapperFromString(properties.getValue(masterKeyPropertyName));
        } else if (properties.contains(masterKeyFilePropertyName)) {
            log.info("Property automatic decryption is enabled (found property {})", masterKeyFilePropertyName);
            // The path is resolved on the configured file system and then turned into a File;
            // Path.toFile works only for paths from the default provider.
            File keyFile = fileSystem.getPath(properties.getValue(masterKeyFilePropertyName)).toFile();
            // A missing key file fails at once, with the resolved path in the message.
            if (!keyFile.exists()) {
                throw new IllegalStateException(String.format("Master key file is given but does not exist: %s", keyFile));
            }
            loadedEncryptionWrapper = EncryptionWrapperFactory.aesKeyWrapperFromFile(keyFile);
        } else {
            // Having neither setting is an error; values are never passed through undecrypted for
            // lack of a key.
            throw new IllegalStateException(String.format("Missing Master Key Settings (%s or %s)", masterKeyFilePropertyName, masterKeyPropertyName));
        }
        return loadedEncryptionWrapper;
    }

    public DecryptingInterpolationValueReader(final String masterKeyFilePropertyName, final String masterKeyPropertyName, final FileSystem fileSystem) {
        this.masterKeyFilePropertyName = masterKeyFilePropertyName;
        this.masterKeyPropertyName = masterKeyPropertyName;
        this.fileSystem = fileSystem;
    }

    public EncryptionWrapper getEncryptionWrapper() {
        return encryptionWrapper;
    }
}
