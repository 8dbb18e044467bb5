package org.jalrenor.common.platform.test.helpers;

import java.io.File;
import java.io.IOException;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.test.util.TestSocketUtils;

@Slf4j
@UtilityClass
public class ProcessUtils {

    /**
     * A port of 0 is replaced by a TCP port that is free at the time of this call; any other
     * value, negative ones included, is returned unchanged.
     */
    public static int resolvePort(int port) {
        return port == 0 ? TestSocketUtils.findAvailableTcpPort() : port;
    }

    /**
     * Writes the join key to a the file {HomeDir}/etc/security/join.key.
     *
     * @param homeDirPath - The home dir.
     * @param joinKey     - The join key.
     * @throws RuntimeException If writing to file is failed.
     */
    public static void writeTestJoinKeyToFile(File homeDirPath, String joinKey) {
        writeTestKeyToFile(homeDirPath, joinKey, "join.key");
    }

    /**
     * Writes the master key to a the file {HomeDir}/etc/security/master.key.
     *
     * @param homeDirPath - The home dir.
     * @param masterKey   - The master key.
     * @throws RuntimeException If writing to file is failed.
     */
    public static void writeTestMasterKeyToFile(File homeDirPath, String masterKey) {
        writeTestKeyToFile(homeDirPath, masterKey, "master.key");
    }

    private static void writeTestKeyToFile(File homeDirPath, String keyValue, String keyName) {
        // The key lands at {homeDirPath}/etc/security/{keyName}, with the home made absolute
        // first.
        String keyPath = String.join(File.separator, homeDirPath.getAbsolutePath(), "etc", "security", keyName);
        try {
            File file = new File(keyPath);
            // Existence is checked first because mkdirs returns false for a directory that already
            // exists. A failed creation throws right away.
            if (!file.getParentFile().exists()) {
                boolean isCreatedDir = file.getParentFile().mkdirs();
                if (!isCreatedDir) {
                    throw new RuntimeException("process to create key parent dir");
                }
            }
            // This overwrites any existing key file and encodes the text in the platform default
            // charset.
            FileUtils.writeStringToFile(file, keyValue);
        } catch (IOException e) {
            log.error("Failed to write router {}", keyName);
            throw new RuntimeException("Failed to write router " + keyName, e);
        }
    }
}
