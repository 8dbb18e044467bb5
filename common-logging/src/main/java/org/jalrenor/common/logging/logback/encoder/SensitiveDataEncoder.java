package org.jalrenor.common.logging.logback.encoder;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.status.Status;

import java.nio.charset.Charset;

/**
 * <b>Note:</b> Do not use directly.
 * <p>
 * This is a wrapping encoder that masks the sensitive info before "calling" to the wrapped {@link
 * #encoder}. The masking is done only for logging level debug and lower: {@link Level#TRACE}, {@link Level#DEBUG}. For
 * other logging levels, i.e {@code INFO} and above, the call is forwarded to the wrapped {@link #encoder} unchanged.
 * </p>
 *
 */
public final class SensitiveDataEncoder implements Encoder<ILoggingEvent> {

    private final LayoutWrappingEncoder<ILoggingEvent> encoder;

    public SensitiveDataEncoder(LayoutWrappingEncoder<ILoggingEvent> encoder) {
        this.encoder = encoder;
    }

    /**
     * DEBUG and TRACE events are laid out here and masked as text, bypassing encoder.encode. All
     * other levels are passed through to the wrapped encoder untouched.
     */
    @Override
    public byte[] encode(ILoggingEvent event) {
        Level level = event.getLevel();

        if (level.equals(Level.DEBUG) || level.equals(Level.TRACE)) {
            String originalMessage = encoder.getLayout().doLayout(event);
            String processedMessage = SensitiveDataMaskingRules.apply(event.getLoggerName(), originalMessage);

            // With no charset set on the wrapped encoder, getBytes uses the platform default
            // charset.
            Charset charset = encoder.getCharset();
            return charset == null
                    ? processedMessage.getBytes()
                    : processedMessage.getBytes(charset);
        } else {
            return encoder.encode(event);
        }
    }

    /**
     * Every method below only delegates, so context, status and lifecycle all live in the wrapped
     * encoder.
     */
    @Override
    public byte[] headerBytes() {
        return encoder.headerBytes();
    }

    @Override
    public byte[] footerBytes() {
        return encoder.footerBytes();
    }

    @Override
    public void setContext(Context context) {
        encoder.setContext(context);
    }

    @Override
    public Context getContext() {
        return encoder.getContext();
    }

    @Override
    public void addStatus(Status status) {
        encoder.addStatus(status);
    }

    @Override
    public void addInfo(String s) {
        encoder.addInfo(s);
    }

    @Override
    public void addInfo(String s, Throwable throwable) {
        encoder.addInfo(s, throwable);
    }

    @Override
    public void addWarn(String s) {
        encoder.addWarn(s);
    }

    @Override
    public void addWarn(String s, Throwable throwable) {
        encoder.addWarn(s, throwable);
    }

    @Override
    public void addError(String s) {
        encoder.addError(s);
    }

    @Override
    public void addError(String s, Throwable throwable) {
        encoder.addError(s, throwable);
    }

    @Override
    public void start() {
        encoder.start();
    }

    @Override
    public void stop() {
        encoder.stop();
    }

    @Override
    public boolean isStarted() {
        return encoder.isStarted();
    }
}
