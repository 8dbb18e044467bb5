/*
 * Drives LogbackContextConfigurator with a small XML config that defines a list appender and a
 * logger whose name comes from a property. The first test runs the same build from a File, a path
 * string, a URL and an InputStream. Each time it checks that the given context is returned, that
 * it is configured, and that earlier logger levels are cleared. The other tests show that
 * malformed XML is recorded in the context's status list rather than thrown, and that building
 * without a source raises IllegalStateException.
 */
package org.jalrenor.common.logging.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.status.Status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogbackContextConfiguratorTest {

    /**
     * ${loggerName} is resolved from the property set on the configurator, so the logger only
     * shows as configured if properties reach the parser.
     */
    static final String CONFIG = "<configuration>\n"
            + "  <appender name=\"LIST\" class=\"ch.qos.logback.core.read.ListAppender\"/>\n"
            + "  <logger name=\"${loggerName}\" level=\"DEBUG\"><appender-ref ref=\"LIST\"/></logger>\n"
            + "</configuration>\n";

    @TempDir
    Path dir;

    @Test
    void configuresFromEachKindOfSourceWithProperties() throws Exception {
        File file = Files.writeString(dir.resolve("logback.xml"), CONFIG).toFile();
        List<Function<LogbackContextConfigurator, LogbackContextConfigurator>> sources = List.of(
                c -> c.configSource(file),
                c -> c.configSource(file.getAbsolutePath()),
                c -> c.configSource(toUrl(file)),
                c -> c.configSource(new ByteArrayInputStream(CONFIG.getBytes())));
        for (var source : sources) {
            // A fresh context for each source stops one source's result from satisfying the next
            // source's assertions.
            LoggerContext context = new LoggerContext();
            // This level must be gone after build, which shows the context is reset before it is
            // configured.
            context.getLogger("stale").setLevel(Level.ERROR);

            LoggerContext built = source.apply(LogbackContextConfigurator.configure(context).property("loggerName", "configured")).build();

            assertSame(context, built);
            assertEquals(Level.DEBUG, context.getLogger("configured").getLevel());
            assertNotNull(context.getLogger("configured").getAppender("LIST"));
            assertNull(context.getLogger("stale").getLevel());
        }
    }

    @Test
    void brokenConfigIsReportedNotThrown() {
        LoggerContext context = new LoggerContext();

        LoggerContext built = LogbackContextConfigurator.configure(context)
                .configSource(new ByteArrayInputStream("<configuration><logger".getBytes())).build();

        assertSame(context, built);
        // The only sign of the broken XML is an ERROR status recorded on the context.
        assertTrue(context.getStatusManager().getCopyOfStatusList().stream().anyMatch(s -> s.getLevel() == Status.ERROR));
    }

    @Test
    void noSourceThrows() {
        assertThrows(IllegalStateException.class, () -> LogbackContextConfigurator.configure(new LoggerContext()).build());
    }

    private static java.net.URL toUrl(File file) {
        try {
            return file.toURI().toURL();
        } catch (java.net.MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
