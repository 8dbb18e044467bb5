/*
 * Checks that a DecryptingInterpolationValueReader set on node properties turns "{aes}" values
 * back into plain text, with the master key given inline or through a key file. Each test writes a
 * common system.yaml under a temporary home. That file has the key setting under shared.security
 * and an encrypted shared.db.password, and SecuredNodeProperties is built over it. The encrypt
 * helper produces the layout the reader has to decode. The last test shows that a reader which
 * cannot load its key is rejected and the earlier reader stays in place.
 */
package org.jalrenor.common.environment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalrenor.common.environment.DefaultNodePropertiesTest.TestPathsProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.jalrenor.common.environment.DefaultNodePropertiesTest.writeSystemYaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DecryptingInterpolationValueReaderTest {

    /**
     * The 32 hex digits parse to 16 bytes, so encrypt uses a 128-bit AES key. The same text serves
     * as the inline master key and as the key file content.
     */
    private static final String KEY = "00112233445566778899aabbccddeeff";

    @TempDir
    Path home;

    /**
     * Node settings whose sensitive names also hold shared.db.password.
     */
    static class SecuredNodeProperties extends DefaultNodeProperties {
        SecuredNodeProperties() {
            super(new TestPathsProvider(null));
        }

        @Override
        protected String getSensitivePropertiesResourcePath() {
            return "nodetest/sensitive-properties";
        }
    }

    /**
     * The result is "{aes}" plus Base64 of the 12-byte IV followed by the ciphertext, with the
     * 128-bit tag that doFinal appends. For example, "s3cret" gives 12 + 6 + 16 = 34 bytes before
     * encoding. A fresh random IV makes every call return a different string.
     */
    static String encrypt(String text) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(KEY), "AES"), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return "{aes}" + Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + encrypted.length).put(iv).put(encrypted).array());
    }

    /**
     * keySetting must already be indented four spaces and end in a newline, because it is spliced
     * directly under "security:".
     */
    private SecuredNodeProperties propertiesWith(String keySetting) throws Exception {
        // This must be set before construction, since building SecuredNodeProperties reads
        // var/etc/system.yaml under this home.
        System.setProperty("nodetest.home", home.toString());
        writeSystemYaml(home.resolve("var"), null, "shared:\n  security:\n" + keySetting
                + "  db:\n    password: \"" + encrypt("s3cret") + "\"\n    user: plain\n");
        return new SecuredNodeProperties();
    }

    @AfterEach
    void clearHome() {
        System.clearProperty("nodetest.home");
    }

    @Test
    void decryptsSensitiveValuesWithAnInlineKey() throws Exception {
        SecuredNodeProperties properties = propertiesWith("    masterKey: " + KEY + "\n");

        properties.setPropertyInterpolationValueReader(new DecryptingInterpolationValueReader());

        assertEquals("s3cret", properties.getValue("shared.db.password"));
        assertEquals("plain", properties.getValue("shared.db.user"));
        // The master key setting comes back unchanged, just as the plain user value does.
        assertEquals(KEY, properties.getValue("shared.security.masterKey"));
    }

    @Test
    void decryptsWithAKeyFile() throws Exception {
        Path keyFile = Files.writeString(home.resolve("master.key"), KEY + "\n");
        SecuredNodeProperties properties = propertiesWith("    masterKeyFile: " + keyFile + "\n");

        properties.setPropertyInterpolationValueReader(new DecryptingInterpolationValueReader());

        assertEquals("s3cret", properties.getValue("shared.db.password"));
    }

    @Test
    void missingKeySettingsOrKeyFileFailAndKeepThePreviousReader() throws Exception {
        SecuredNodeProperties noKey = propertiesWith("    other: x\n");
        IllegalStateException missing = assertThrows(IllegalStateException.class,
                () -> noKey.setPropertyInterpolationValueReader(new DecryptingInterpolationValueReader()));
        assertTrue(missing.getMessage().startsWith("Missing Master Key Settings"));
        // The value still starting with "{aes}" shows that the failed call left the previous
        // reader in place.
        assertTrue(noKey.getValue("shared.db.password").startsWith("{aes}"));

        // A key file path that does not exist fails the same way.
        SecuredNodeProperties noFile = propertiesWith("    masterKeyFile: " + home.resolve("none.key") + "\n");
        assertThrows(IllegalStateException.class,
                () -> noFile.setPropertyInterpolationValueReader(new DecryptingInterpolationValueReader()));
    }
}
