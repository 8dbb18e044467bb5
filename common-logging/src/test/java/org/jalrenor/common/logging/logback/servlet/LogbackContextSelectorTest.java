/*
 * Checks that configuring through LogbackConfigManager, with LogbackContextSelector installed as
 * logback's context selector, builds a named context separate from the default one. LoggerFactory
 * must still return the default context. The test then reloads the named context through the watch
 * dog, and checks that destroy detaches it from the selector and removes its appenders.
 */
package org.jalrenor.common.logging.logback.servlet;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextSelectorStaticBinder;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.jalrenor.common.logging.logback.servlet.LogbackConfigManagerTest.waitFor;
import static org.jalrenor.common.logging.logback.servlet.LogbackConfigManagerTest.writeConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs in its own JVM, started with -Dlogback.ContextSelector naming LogbackContextSelector.
 */
class LogbackContextSelectorTest {

    @TempDir
    Path dir;

    @Test
    void selectorHoldsTheContextOfTheConfigThroughItsLifecycle() throws Exception {
        File file = dir.resolve("logback.xml").toFile();
        writeConfig(file, "FIRST", "INFO");
        LogbackConfigManager manager = new LogbackConfigManager(new LoggerConfigInfo("tenant-app", file));

        manager.configureLogbackContext();
        // This is the selector instance logback created from the system property, reached through
        // its static binder.
        LogbackContextSelector selector = (LogbackContextSelector) ContextSelectorStaticBinder.getSingleton().getContextSelector();
        LoggerContext context = selector.getLoggerContext("tenant-app");
        assertEquals("tenant-app", context.getName());
        assertEquals(Level.INFO, context.getLogger("managed").getLevel());
        assertNotSame(selector.getDefaultLoggerContext(), context);
        // LoggerFactory still returns the default context, not the named one.
        assertSame(selector.getDefaultLoggerContext(), LoggerFactory.getILoggerFactory());

        manager.startWatchDog(50L);
        writeConfig(file, "SECOND", "DEBUG");
        assertTrue(waitFor(() -> context.getLogger("managed").getAppender("SECOND") != null));
        assertEquals(Level.DEBUG, context.getLogger("managed").getLevel());
        // Exactly one named context exists, so the reload reconfigured it instead of adding
        // another.
        assertEquals(List.of("tenant-app"), selector.getContextNames());

        manager.destroy();
        assertNull(selector.getLoggerContext("tenant-app"));
        assertNull(context.getLogger("managed").getAppender("SECOND"));
    }
}
