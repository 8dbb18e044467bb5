/*
 * Builds a rolling file appender in a temporary directory, with a fixed window of three archives
 * and a SizeAndIntervalTriggeringPolicy. It then writes events and checks whether the first
 * archive appears. One test rolls on size alone. One rolls on time, with the policy reading
 * archive times from the directory in the log.dir.archived context property. One shows that
 * neither condition causes a roll.
 */
package org.jalrenor.common.logging.logback.triggering;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.util.FileSize;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SizeAndIntervalTriggeringPolicyTest {

    @TempDir
    Path dir;

    private final LoggerContext context = new LoggerContext();

    /**
     * The parts are started before the appender, so they are ready when the appender starts.
     */
    private Logger rollingLogger(String maxFileSize, long intervalMs) {
        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setContext(context);
        appender.setFile(dir.resolve("app.log").toString());
        FixedWindowRollingPolicy rolling = new FixedWindowRollingPolicy();
        rolling.setContext(context);
        rolling.setParent(appender);
        rolling.setFileNamePattern(dir.resolve("archived").resolve("app.%i.log").toString());
        rolling.setMinIndex(1);
        rolling.setMaxIndex(3);
        SizeAndIntervalTriggeringPolicy<ILoggingEvent> triggering = new SizeAndIntervalTriggeringPolicy<>();
        triggering.setContext(context);
        triggering.setMaxFileSize(FileSize.valueOf(maxFileSize));
        triggering.setIntervalMs(intervalMs);
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%msg%n");
        encoder.start();
        appender.setEncoder(encoder);
        appender.setRollingPolicy(rolling);
        appender.setTriggeringPolicy(triggering);
        rolling.start();
        triggering.start();
        appender.start();
        Logger logger = context.getLogger("rolling");
        logger.addAppender(appender);
        return logger;
    }

    private boolean rolledAfter(Logger logger, int events) {
        for (int i = 0; i < events; i++) {
            logger.info("event {} with some text to fill the file", i);
        }
        // app.1.log is the lowest index of the window, so its presence means at least one rollover
        // happened.
        return new File(dir.toFile(), "archived/app.1.log").exists();
    }

    @Test
    void rollsWhenTheFileReachesMaxFileSize() {
        // 200 lines of about 40 bytes each pass 1KB, and the one-day interval keeps time out of
        // play.
        assertTrue(rolledAfter(rollingLogger("1KB", TimeUnit.DAYS.toMillis(1)), 200));
    }

    @Test
    void rollsWhenTheNewestArchiveIsWithinTheThresholdOfTheInterval() throws Exception {
        File archived = Files.createDirectories(dir.resolve("archived")).toFile();
        // The two-hour-old file must not be the one the policy measures from.
        File older = new File(archived, "app.old.log");
        File newest = new File(archived, "app.new.log");
        older.createNewFile();
        newest.createNewFile();
        long now = System.currentTimeMillis();
        older.setLastModified(now - TimeUnit.HOURS.toMillis(2));
        // ten minutes interval, last rollover 9.5 minutes ago: within the one minute threshold
        newest.setLastModified(now - TimeUnit.SECONDS.toMillis(570));
        context.putProperty("log.dir.archived", archived.getAbsolutePath());

        // 20 short lines never reach 10MB, so a rollover here can only come from the interval.
        assertTrue(rolledAfter(rollingLogger("10MB", TimeUnit.MINUTES.toMillis(10)), 20));
    }

    @Test
    void doesNotRollOtherwise() throws Exception {
        File archived = Files.createDirectories(dir.resolve("archived")).toFile();
        File recent = new File(archived, "app.recent.log");
        recent.createNewFile();
        // A just-created archive is ten minutes from the interval's end, outside the one-minute
        // threshold, and 200 lines stay far below 10MB.
        context.putProperty("log.dir.archived", archived.getAbsolutePath());
        assertFalse(rolledAfter(rollingLogger("10MB", TimeUnit.MINUTES.toMillis(10)), 200));
    }
}
