/*
 * Follows LogbackConfigManager through the default slf4j logger context. It configures from a
 * file, reloads when the watch dog sees a newer file, raises the Jersey WebComponent logger to
 * ERROR, and stops both config and watching on destroy. The static helpers writeConfig and waitFor
 * are shared with LogbackContextSelectorTest.
 */
package org.jalrenor.common.logging.logback.servlet;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogbackConfigManagerTest {

    @TempDir
    Path dir;

    /**
     * Each write names a new appender, so a reload can be detected by the appender name alone.
     */
    static void writeConfig(File file, String appender, String level) throws IOException {
        long previous = file.lastModified();
        Files.writeString(file.toPath(), "<configuration>\n"
                + "  <appender name=\"" + appender + "\" class=\"ch.qos.logback.core.read.ListAppender\"/>\n"
                + "  <logger name=\"managed\" level=\"" + level + "\"><appender-ref ref=\"" + appender + "\"/></logger>\n"
                + "</configuration>\n");
        // newer than the previous write, whatever the file system's time granularity
        file.setLastModified(Math.max(previous + 1000, file.lastModified()));
    }

    /**
     * Checks every 50 ms for up to about five seconds (100 tries) and returns a final check, so a
     * slow reload fails only after that whole wait.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Test
    void configuresReloadsRelaxesAndDestroysTheServletContext() throws Exception {
        File file = dir.resolve("logback.xml").toFile();
        writeConfig(file, "FIRST", "INFO");
        LogbackConfigManager manager = new LogbackConfigManager(new LoggerConfigInfo("app", file));
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

        manager.configureLogbackContext();
        assertEquals(Level.INFO, context.getLogger("managed").getLevel());
        assertNotNull(context.getLogger("managed").getAppender("FIRST"));

        // Checks every 50 ms instead of the default minute, so the test can wait for the reload.
        manager.startWatchDog(50L);
        writeConfig(file, "SECOND", "DEBUG");
        assertTrue(waitFor(() -> context.getLogger("managed").getAppender("SECOND") != null));
        assertEquals(Level.DEBUG, context.getLogger("managed").getLevel());

        manager.relaxWebComponentLogLevel();
        assertEquals(Level.ERROR, context.getLogger("com.sun.jersey.spi.container.servlet.WebComponent").getLevel());

        manager.destroy();
        assertNull(context.getLogger("managed").getAppender("SECOND"));
        writeConfig(file, "THIRD", "WARN");
        // Leaves several watch intervals for a reload that must not happen after destroy.
        Thread.sleep(300);
        assertNull(context.getLogger("managed").getAppender("THIRD"));
    }
}
