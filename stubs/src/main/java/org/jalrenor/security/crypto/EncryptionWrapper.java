// Stand-in for the maker's crypto library: AES/GCM decryption with javax.crypto.
package org.jalrenor.security.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalrenor.security.crypto.result.DecryptionStringResult;

/**
 * Decrypts values written as "{aes}" + Base64(12-byte IV followed by the AES/GCM ciphertext); any
 * other value is returned as it is.
 */
public class EncryptionWrapper {

    static final String AES_PREFIX = "{aes}";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;

    EncryptionWrapper(byte[] key) {
        if (key.length != 16 && key.length != 32) {
            throw new IllegalArgumentException("AES key must be 16 or 32 bytes, got " + key.length);
        }
        this.key = new SecretKeySpec(key, "AES");
    }

    public DecryptionStringResult decryptIfNeeded(String value) {
        if (value == null || !value.startsWith(AES_PREFIX)) {
            return new DecryptionStringResult(value);
        }
        try {
            ByteBuffer data = ByteBuffer.wrap(Base64.getDecoder().decode(value.substring(AES_PREFIX.length())));
            byte[] iv = new byte[IV_LENGTH];
            data.get(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] plain = cipher.doFinal(data.array(), data.position(), data.remaining());
            return new DecryptionStringResult(new String(plain, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalStateException("Could not decrypt value", e);
        }
    }
}
