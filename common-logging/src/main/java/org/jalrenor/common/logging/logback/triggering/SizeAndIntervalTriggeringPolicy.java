package org.jalrenor.common.logging.logback.triggering;

import ch.qos.logback.core.rolling.TriggeringPolicyBase;
import ch.qos.logback.core.util.DefaultInvocationGate;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.InvocationGate;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;

/**
 * Rolls over when the active file reaches maxFileSize, or when the time since the last rollover
 * comes within threshold of the interval.
 */
public class SizeAndIntervalTriggeringPolicy<E> extends TriggeringPolicyBase<E> {
    private static final String LOG_DIR_ARCHIVED_PROP = "log.dir.archived";
    // in milliseconds
    private static final long MINUTE_1 = 1000 * 60;
    // in milliseconds
    private static final long HOURS_23 = MINUTE_1 * 60 * 23;
    private static final long BIG_ENOUGH_SIZE = 10 * FileSize.MB_COEFFICIENT; // 10MB
    private static final File[] NO_FILES = new File[0];
    private static final int UNKNOWN = -1;

    private FileSize maxFileSize = new FileSize(BIG_ENOUGH_SIZE);
    // Default interval is 23 hours
    private long interval = HOURS_23;

    // The time interval in which the roll-over will trigger, default is a minute
    private long threshold = MINUTE_1;

    // -1 means the last roll over time is not known yet
    private long lastRollover = UNKNOWN;
    // Clock used to gate execution time
    InvocationGate invocationGate = new DefaultInvocationGate();

    public void setMaxFileSize(FileSize maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setIntervalMs(Long intervalMs) {
        this.interval = intervalMs;
        // Threshold becomes one minute only when the new interval exceeds the current threshold,
        // otherwise zero, so the result depends on earlier calls.
        this.threshold = intervalMs > threshold ? MINUTE_1 : 0;
    }

    public boolean isTriggeringEvent(final File activeFile, final E event) {
        final long now = getCurrentTime();
        boolean needToTrigger = needToTrigger(activeFile, now);
        if (needToTrigger) {
            // The next interval is measured from this trigger.
            lastRollover = now;
        }
        return needToTrigger;
    }

    private boolean needToTrigger(final File activeFile, final long now) {
        // The gate throttles checks; while it reports too soon, nothing triggers, not even an
        // oversized file.
        if (invocationGate.isTooSoon(now)) {
            return false;
        }
        if (activeFile.length() >= maxFileSize.getSize()) {
            return true;
        }
        //In case we don't have a last roll over - we will use the archive file timestamp,
        // or the logging context birth time.
        if (lastRollover == UNKNOWN) {
            String activeFileName = activeFile.getName();
            //Try to get the last roll over time from the archives
            lastRollover = getLatestArchiveTimestamp(activeFileName)
                    .orElse(getBirthTime());
        }
        // Example: interval 23h, threshold 1 min, last rollover 22h59m30s ago, so difference = 30s
        // <= 60s and it triggers.
        long difference = interval - (now - lastRollover);
        return difference <= threshold;
    }

    /**
     * Find the latest archive file, and return its timestamp
     *
     * @param activeFileName: Name of the active log file.
     * @return timestamp of latest archive file
     */
    private Optional<Long> getLatestArchiveTimestamp(String activeFileName) {
        String activeFileNameWithoutExt = FilenameUtils.removeExtension(activeFileName);
        File[] allArchivedFiles = getAllArchivedFiles();
        // listFiles returns null for a missing directory or a non-directory; null and empty both
        // give no timestamp.
        boolean noFiles = allArchivedFiles == null || allArchivedFiles.length == 0;
        return noFiles ? Optional.empty() : getLatestTimestamp(activeFileNameWithoutExt, allArchivedFiles);
    }

    private Optional<Long> getLatestTimestamp(String activeFileNameWithoutExt, File[] files) {
        // Prefix match, so "app.log" matches archives whose names start with "app", including
        // other logs sharing that prefix.
        return Arrays.stream(files)
                .filter(f -> f.getName().startsWith(activeFileNameWithoutExt))
                .max(Comparator.comparing(File::lastModified))
                .map(File::lastModified);
    }

    /**
     * Get the logging context birth time
     */
    private long getBirthTime() {
        return getContext().getBirthTime();
    }

    /**
     * @return the current time in milliseconds.
     */
    long getCurrentTime() {
        return System.currentTimeMillis();
    }

    File[] getAllArchivedFiles() {
        String archiveDirectory = getContext().getProperty(LOG_DIR_ARCHIVED_PROP);
        return archiveDirectory == null ? NO_FILES : new File(archiveDirectory).listFiles();
    }
}
