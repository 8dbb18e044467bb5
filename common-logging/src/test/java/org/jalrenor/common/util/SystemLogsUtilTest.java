package org.jalrenor.common.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;

import org.jalrenor.common.system.logs.SystemLogDataModel;
import org.jalrenor.common.system.logs.SystemLogFileModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SystemLogsUtilTest {

    private static final String NL = System.lineSeparator();

    @TempDir
    Path dir;

    @Test
    void readsNewTextFromThePointerAndMasksSecrets() throws Exception {
        Path log = Files.writeString(dir.resolve("router-service.log"), "first line\n");

        SystemLogDataModel first = SystemLogsUtil.readLogFile(0, log.toFile());
        assertEquals("first line" + NL, first.getLogContent());
        assertEquals(11, first.getFileSize());

        Files.writeString(log, "Authorization: Basic dXNlcjpwYXNz\nBearer abc.def-1\n"
                + "-----BEGIN RSA PRIVATE KEY-----\nMIIE\n-----END RSA PRIVATE KEY-----\ncode secret-42 done\n",
                StandardOpenOption.APPEND);
        SystemLogDataModel next = SystemLogsUtil.readLogFile(first.getFileSize(), log.toFile(), List.of("secret-\\d+"));

        assertEquals("Authorization: *****" + NL + "*****" + NL + "*****" + NL + "code ***** done" + NL,
                next.getLogContent());
        assertEquals(Files.size(log), next.getFileSize());
        assertEquals("", SystemLogsUtil.readLogFile(next.getFileSize(), log.toFile()).getLogContent());
    }

    @Test
    void readsAtMostTheBlockSizeFromTheEnd() throws Exception {
        Path log = Files.writeString(dir.resolve("big.log"), "x".repeat(3000) + "\n" + "y".repeat(1000) + "\n");

        SystemLogDataModel model = SystemLogsUtil.readLogFile(new LiveLogsParams(0, log.toFile(), 1, List.of()));

        assertEquals("x".repeat(22) + NL + "y".repeat(1000) + NL, model.getLogContent());
        assertEquals(Files.size(log), model.getFileSize());
    }

    @Test
    void aRotatedFileIsReadFromTheNewestArchiveFirst() throws Exception {
        Path archived = Files.createDirectories(dir.resolve("archived"));
        Files.writeString(archived.resolve("app-2024-01-01.log"), "ancient\n");
        Files.writeString(archived.resolve("app-2024-01-02.log"), "old line 1\nold line 2\n");
        Path log = Files.writeString(dir.resolve("app.log"), "new\n");

        SystemLogDataModel model = SystemLogsUtil.readLogFile(11, log.toFile());

        assertEquals("old line 2" + NL + "new" + NL, model.getLogContent());
        assertEquals(4, model.getFileSize());
    }

    @Test
    void aMissingFileGivesEmptyContent() {
        assertEquals("", SystemLogsUtil.readLogFile(0, new File(dir.toFile(), "missing.log")).getLogContent());
        assertEquals("", SystemLogsUtil.readLogFile(0, null).getLogContent());
    }

    @Test
    void logFilesToIncludeExpandWildcardsAndDropUnsafeNames() {
        List<String> whitelist = List.of("router-service.log", "console.log");
        List<String> services = List.of("router", "access");

        assertEquals(whitelist, SystemLogsUtil.getLogFilesToInclude(whitelist, services, Collections.emptyList()));
        assertEquals(List.of("router-service.log", "access-service.log", "console.log"),
                SystemLogsUtil.getLogFilesToInclude(whitelist, services, List.of(" *-service.log", "console.log",
                        "router/../secret.log", "router..log", "router-request.txt", "other.log")));
    }

    @Test
    void selectedLogIsFoundIgnoringCase() throws Exception {
        Path log = Files.writeString(dir.resolve("router-service.log"), "x");

        assertEquals(log.toFile(), SystemLogsUtil.getSelectedLogIfFound("ROUTER-SERVICE.LOG", dir.toFile()));
        assertNull(SystemLogsUtil.getSelectedLogIfFound("other.log", dir.toFile()));
    }

    @Test
    void systemLogFileModelOpensAGoodFileAndExplainsABadOne() throws Exception {
        Files.writeString(dir.resolve("router-service.log"), "content");

        assertEquals("Log file name (id) cannot be empty",
                SystemLogsUtil.getSystemLogFileModel(" ", dir.toFile()).getErrorMessage());
        assertEquals("Log file name (id) cannot contain relative paths",
                SystemLogsUtil.getSystemLogFileModel("../router-service.log", dir.toFile()).getErrorMessage());
        assertEquals("Log file name (id) not found: none.log",
                SystemLogsUtil.getSystemLogFileModel("none.log", dir.toFile()).getErrorMessage());

        SystemLogFileModel good = SystemLogsUtil.getSystemLogFileModel("router-service.log", dir.toFile());
        try (var stream = good.getStream()) {
            assertArrayEquals("content".getBytes(StandardCharsets.UTF_8), stream.readAllBytes());
        }
        assertEquals("router-service.log", good.getFilename());
        assertNull(good.getErrorMessage());
    }

    @Test
    void refreshRateIsConvertedPerUnitWithADefault() {
        assertEquals(2, SystemLogsUtil.getRefreshRateInMillis("2000000ns"));
        assertEquals(3, SystemLogsUtil.getRefreshRateInMillis("3000us"));
        assertEquals(5, SystemLogsUtil.getRefreshRateInMillis("5ms"));
        assertEquals(2000, SystemLogsUtil.getRefreshRateInMillis("2s"));
        assertEquals(180_000, SystemLogsUtil.getRefreshRateInMillis("3m"));
        assertEquals(3_600_000, SystemLogsUtil.getRefreshRateInMillis("1h"));
        assertEquals(10_000, SystemLogsUtil.getRefreshRateInMillis("5d"));
        assertEquals(10_000, SystemLogsUtil.getRefreshRateInMillis("99999999999999999999s"));
        assertTrue(SystemLogsUtil.DEFAULT_REFRESH_RATE_MILLISECONDS == 10_000);
    }
}
