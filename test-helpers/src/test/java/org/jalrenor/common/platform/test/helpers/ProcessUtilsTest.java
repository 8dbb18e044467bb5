/*
 * Tests two ProcessUtils helpers: resolvePort, which swaps only a port of 0 for a real positive
 * one, and the key writers, which put join.key and master.key in an etc/security folder under a
 * given home and replace any earlier content.
 */
package org.jalrenor.common.platform.test.helpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProcessUtilsTest {

    @TempDir
    Path home;

    @Test
    void resolvePortReplacesOnlyZero() {
        // Any positive result passes, because the port picked for 0 is not fixed.
        assertTrue(ProcessUtils.resolvePort(0) > 0);
        assertEquals(8081, ProcessUtils.resolvePort(8081));
        // Negative ports are not rejected; they come back unchanged, just like 8081.
        assertEquals(-1, ProcessUtils.resolvePort(-1));
    }

    @Test
    void keysAreWrittenUnderEtcSecurityAndOverwritten() throws Exception {
        // The nested/home path does not exist yet, so this also checks that the writer creates the
        // missing parent folders.
        File homeDir = home.resolve("nested/home").toFile();
        ProcessUtils.writeTestJoinKeyToFile(homeDir, "join-1");
        ProcessUtils.writeTestJoinKeyToFile(homeDir, "join-2");
        ProcessUtils.writeTestMasterKeyToFile(homeDir, "master-1");

        // The second join key replaces the first rather than being appended, so the file holds
        // exactly "join-2".
        assertEquals("join-2", Files.readString(home.resolve("nested/home/etc/security/join.key")));
        assertEquals("master-1", Files.readString(home.resolve("nested/home/etc/security/master.key")));
    }
}
