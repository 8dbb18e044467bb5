/*
 * Passes log messages through a SensitiveDataEncoder that wraps a pattern encoder printing each
 * message followed by a pipe, and reads the bytes back from memory. The tests compare the whole
 * output, so they show what is masked and what is cut off after the mask.
 */
package org.jalrenor.common.logging.logback.encoder;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SensitiveDataEncoderTest {

    private static final String REQUEST = "GET /x\r\nAuthorization: Basic c2VjcmV0\r\nHost: h";
    private static final String GRPC = "headers: authorization: Bearer t, a: b, c: d";

    private final LoggerContext context = new LoggerContext();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    SensitiveDataEncoderTest() {
        PatternLayoutEncoder pattern = new PatternLayoutEncoder();
        pattern.setContext(context);
        // The pipe marks where each event ends in the combined output.
        pattern.setPattern("%msg|");
        SensitiveDataEncoder encoder = new SensitiveDataEncoder(pattern);
        encoder.start();
        OutputStreamAppender<ILoggingEvent> appender = new OutputStreamAppender<>();
        appender.setContext(context);
        appender.setEncoder(encoder);
        appender.setOutputStream(out);
        appender.start();
        context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(appender);
        context.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(Level.TRACE);
    }

    @Test
    void masksAuthorizationOnlyForDebugAndTraceOfTheNamedLoggers() {
        context.getLogger("org.apache.http.wire").debug(REQUEST);
        context.getLogger("org.apache.http.headers").trace(REQUEST);
        context.getLogger("io.grpc.netty.NettyClientHandler").debug(GRPC);
        context.getLogger("org.apache.http.wire").info(REQUEST);
        context.getLogger("com.other").debug(REQUEST);

        // In the HTTP message, everything after the masked line is gone, including Host and the
        // pipe. In the gRPC message, the pair a: b after the masked value is gone, while c: d and
        // the pipe remain. The INFO event and the event from the other logger pass unchanged.
        String masked = "GET /x\r\nAuthorization: **Hidden**\r\n";
        assertEquals(masked + masked + "headers: authorization: **Hidden**, c: d|" + REQUEST + "|" + REQUEST + "|",
                out.toString());
    }

    @Test
    void masksAnAuthorizationHeaderThatEndsTheList() {
        context.getLogger("io.grpc.netty.NettyClientHandler").debug("headers[a: b, authorization: Bearer t] end");

        // The text after the masked value is dropped: the bracket, the rest of the message and the
        // pipe.
        assertEquals("headers[a: b, authorization: **Hidden**", out.toString());
    }
}
