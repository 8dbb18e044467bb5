/*
 * Polls a file's last-modified time on a daemon thread and passes each newer time to a subclass
 * through doOnChange. The constructor can run one check at once. After that, run sleeps delay
 * milliseconds before every check, so the first periodic check comes one delay after start.
 * lastModified and warnedAlready are shared by the constructor's check and the polling thread.
 */
package org.jalrenor.common.util;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Daemon thread that checks a file every delay and calls doOnChange when its last-modified time
 * grows. It runs until interrupted.
 */
public abstract class FileWatchDog extends Thread {

    private static final Logger log = LoggerFactory.getLogger(FileWatchDog.class);
    private static final long DEFAULT_DELAY = 60_000;

    protected final File file;
    private long delay = DEFAULT_DELAY;
    /**
     * Starts at zero, so the first check of an existing file with a positive time calls
     * doOnChange.
     */
    private long lastModified = 0;
    private boolean warnedAlready = false;

    protected FileWatchDog(File file, boolean checkNow) {
        this.file = file;
        setDaemon(true);
        if (checkNow) {
            checkAndConfigure();
        }
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    protected abstract void doOnChange();

    protected void checkAndConfigure() {
        if (!file.exists()) {
            if (!warnedAlready) {
                log.warn("[{}] does not exist.", file);
                warnedAlready = true;
            }
            return;
        }
        long modified = file.lastModified();
        if (modified > lastModified) {
            lastModified = modified;
            doOnChange();
        }
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            checkAndConfigure();
        }
    }
}
