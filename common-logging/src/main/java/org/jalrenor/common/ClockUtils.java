package org.jalrenor.common;

/**
 * Reads the wall clock.
 */
public final class ClockUtils {

    private ClockUtils() {
    }

    public static long epochMillis() {
        return System.currentTimeMillis();
    }
}
