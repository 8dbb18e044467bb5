/*
 * Checks RequestLogger against a capturing appender on its logback logger. Each call must write
 * one INFO event whose MDC holds every request field, fill in defaults for absent fields, and
 * leave the caller's MDC as it found it. Before each test the appender is attached and the level
 * is set to INFO. After each test the appender is detached, the level is reset and the MDC is
 * cleared, so no test leaks state into the next.
 */
package org.jalrenor.common.audit.request;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RequestLoggerTest {

    private final Logger logger = (Logger) LoggerFactory.getLogger(RequestLogger.class);
    private final List<ILoggingEvent> events = new ArrayList<>();
    private final List<Map<String, String>> mdcs = new ArrayList<>();
    /**
     * Snapshots the MDC at append time, because reading it later would miss the keys RequestLogger
     * removes after the call.
     */
    private final AppenderBase<ILoggingEvent> appender = new AppenderBase<>() {
        @Override
        protected void append(ILoggingEvent event) {
            events.add(event);
            mdcs.add(new HashMap<>(event.getMDCPropertyMap()));
        }
    };

    @BeforeEach
    void attach() {
        appender.start();
        logger.addAppender(appender);
        logger.setLevel(Level.INFO);
    }

    @AfterEach
    void detach() {
        logger.detachAppender(appender);
        // A null level makes the logger inherit its parent's level again.
        logger.setLevel(null);
        MDC.clear();
    }

    @Test
    void writesOneInfoEventWithEveryKeyInTheMdcAndRemovesThemAfterwards() {
        // A key set before the call must survive, which shows that removal covers only the request
        // keys.
        MDC.put("caller", "kept");
        RequestLogger.log(new HttpRequestLogEntry().method("GET").path("/api").query("a=1").requestUri("/api?a=1")
                .scheme("https").protocol("HTTP/1.1").remoteAddress("127.0.0.1").userAgent("curl").username("admin")
                .status(200).requestContentLength(5L).responseContentLength(42L).duration(7L));

        assertEquals(1, events.size());
        assertEquals(Level.INFO, events.get(0).getLevel());
        Map<String, String> expected = new HashMap<>(Map.of("req.method", "GET", "req.path", "/api", "req.query", "a=1",
                "req.uri", "/api?a=1", "req.scheme", "https", "req.protocol", "HTTP/1.1",
                "req.remoteAddress", "127.0.0.1", "req.userAgent", "curl", "req.username", "admin", "req.status", "200"));
        // Map.of takes at most ten pairs, so the expected map is built in two parts; for this GET
        // request, contentLength mirrors the response length.
        expected.putAll(Map.of("req.contentLength", "5", "res.contentLength", "42", "contentLength", "42",
                "req.duration", "7", "caller", "kept"));
        assertEquals(expected, mdcs.get(0));
        assertNull(MDC.get("req.method"));
        assertNull(MDC.get("contentLength"));
        assertEquals("kept", MDC.get("caller"));
    }

    @Test
    void absentValuesGetDefaultsAndOtherMethodsUseTheRequestLength() {
        RequestLogger.log(new HttpRequestLogEntry());
        // Calling start then stop gives a measured duration, so the test only checks that it is
        // not negative.
        RequestLogger.log(new HttpRequestLogEntry().method("POST").requestContentLength(5L).responseContentLength(42L)
                .start().stop());

        Map<String, String> empty = mdcs.get(0);
        assertEquals("UNKNOWN", empty.get("req.method"));
        assertEquals("/", empty.get("req.path"));
        assertEquals("", empty.get("req.query"));
        assertEquals("UNKNOWN", empty.get("req.uri"));
        assertEquals("anonymous", empty.get("req.username"));
        assertEquals("0", empty.get("req.status"));
        assertEquals("UNKNOWN", empty.get("contentLength"));
        assertEquals("-1", empty.get("req.duration"));

        Map<String, String> post = mdcs.get(1);
        // For this POST request, contentLength takes the request length 5 instead of the response
        // length 42.
        assertEquals("5", post.get("contentLength"));
        assertTrue(Long.parseLong(post.get("req.duration")) >= 0);
    }

    @Test
    void isEnabledFollowsTheLoggerLevel() {
        assertTrue(RequestLogger.isEnabled());
        logger.setLevel(Level.WARN);
        assertFalse(RequestLogger.isEnabled());
    }
}
