/*
 * Writes one INFO line per HTTP request and carries the request details as MDC entries rather than
 * in the message text. log(...) copies each field of an HttpRequestLogEntry into a named MDC key
 * through an MDCAutoRemovable chain inside try-with-resources, so the returned Closeable is closed
 * once the line is written. Missing values are replaced by fixed defaults, and isEnabled() reports
 * whether INFO, the level log(...) writes at, is on.
 */
package org.jalrenor.common.audit.request;

import java.io.Closeable;

import org.jalrenor.common.logging.slf4j.MDCAutoRemovable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Http request logger is based on the MDC features
 *
 */
public class RequestLogger {

    private static final Logger log = LoggerFactory.getLogger(RequestLogger.class);
    private static final String UNKNOWN = "UNKNOWN";
    private static final String NON_AUTH_USER = "anonymous";
    private static final String ZERO = "0";
    private static final String DURATION_NA = "-1";
    private static final String EMPTY = "";
    private static final String ROOT = "/";
    private static final String HTTP_GET_METHOD = "GET";

    /**
     * Defaults: path becomes "/", query becomes "", username becomes "anonymous", a status not
     * above 0 becomes "0", a null duration becomes "-1", and every other missing field becomes
     * "UNKNOWN". The combined contentLength key takes the response length for GET and the request
     * length otherwise.
     */
    public static void log(HttpRequestLogEntry logEntry) {
        try (Closeable autoRemovableKeys = new MDCAutoRemovable()
                .put("req.method", valueOrDefault(logEntry.getMethod(), UNKNOWN))
                .put("req.path", valueOrDefault(logEntry.getPath(), ROOT))
                .put("req.query", valueOrDefault(logEntry.getQuery(), EMPTY))
                .put("req.uri", valueOrDefault(logEntry.getRequestUri(), UNKNOWN))
                .put("req.scheme", valueOrDefault(logEntry.getScheme(), UNKNOWN))
                .put("req.protocol", valueOrDefault(logEntry.getProtocol(), UNKNOWN))
                .put("req.remoteAddress", valueOrDefault(logEntry.getRemoteAddress(), UNKNOWN))
                .put("req.userAgent", valueOrDefault(logEntry.getUserAgent(), UNKNOWN))
                .put("req.username", valueOrDefault(logEntry.getUsername(), NON_AUTH_USER))
                .put("req.status", positiveValueOrDefault(logEntry.getStatus(), ZERO))
                .put("req.contentLength", valueOrDefault(logEntry.getRequestContentLength(), UNKNOWN))
                .put("res.contentLength", valueOrDefault(logEntry.getResponseContentLength(), UNKNOWN))
                .put("contentLength", valueOrDefault(relevantContentLength(logEntry), UNKNOWN))
                .put("req.duration", valueOrDefault(logEntry.getDuration(), DURATION_NA))
        ) {
            // The message itself is empty, so the request details reach the output only through
            // the MDC keys set above.
            log.info(EMPTY);
        } catch (Exception e) {
            // An exception from building the keys, from logging or from closing lands here; ERROR
            // gets only the exception text, and the stack trace goes out at DEBUG.
            log.error("Failed to log http request entry: {}", e.toString());
            log.debug("Failed to log http request entry.", e);
        }
    }

    private static Long relevantContentLength(HttpRequestLogEntry logEntry) {
        // Method "get" matches ignoring case and picks the response length; "POST" or a null
        // method picks the request length.
        return HTTP_GET_METHOD.equalsIgnoreCase(logEntry.getMethod())
                ? logEntry.getResponseContentLength()
                : logEntry.getRequestContentLength();
    }

    private static String valueOrDefault(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    private static String valueOrDefault(Long value, String defaultValue) {
        return value == null ? defaultValue : "" + value;
    }

    private static String positiveValueOrDefault(int value, String defaultValue) {
        // A status that was never set (0) or is negative is logged as the default, so 404 gives
        // "404" and 0 gives "0".
        return value > 0 ? "" + value : defaultValue;
    }

    private static String positiveValueOrDefault(long value, String defaultValue) {
        return value > 0 ? "" + value : defaultValue;
    }

    public static boolean isEnabled() {
        return log.isInfoEnabled();
    }
}
