/*
 * Runs a Callable and rethrows any Exception it throws as an IllegalStateException that keeps the
 * original as its cause, prefixing the message with "[context]: " when the context is non-empty.
 */
package org.jalrenor.common;

import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public abstract class ExceptionUtils {

    private ExceptionUtils() {
    }

    public static <T> T wrapException(Callable<T> value) {
        return wrapException(value, null);
    }

    public static <T> T wrapException(Callable<T> value, String context) {
        try {
            return value.call();
        } catch (Exception e) {
            throw new IllegalStateException(((StringUtils.isEmpty(context)) ? "" : "[" + context + "]: ") + e.getMessage(), e);
        }
    }
}
