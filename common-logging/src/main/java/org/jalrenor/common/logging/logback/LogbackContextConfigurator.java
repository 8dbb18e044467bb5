/*
 * Builds a Logback configuration as a fluent chain: configure wraps an existing LoggerContext,
 * property calls collect context properties, a configSource call picks where the configuration
 * comes from, and build applies them. build stops the context, attaches the Joran configurator,
 * copies the properties in, then runs the chosen source through ConfigSource.configure. Joran
 * errors are reported through the context's status output rather than thrown, and build returns
 * the same context either way.
 */
package org.jalrenor.common.logging.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class LogbackContextConfigurator {
    private final LoggerContext loggerContext;
    /**
     * One Joran configurator per builder; it is bound to the context only inside build.
     */
    private final JoranConfigurator joranConfigurator = new JoranConfigurator();
    /**
     * A later property call with the same key overwrites the earlier value.
     */
    private final Map<String, String> properties = new HashMap<>();
    /**
     * Starts as the all-null source, so calling build without any configSource call raises
     * IllegalStateException, which build does not catch.
     */
    private ConfigSource configSource = ConfigSource.NULL_CONFIG_SOURCE;

    private LogbackContextConfigurator(LoggerContext loggerContext) {
        this.loggerContext = loggerContext;
    }

    public static LogbackContextConfigurator configure(LoggerContext loggerContext) {
        return new LogbackContextConfigurator(loggerContext);
    }

    public LogbackContextConfigurator property(String key, String value) {
        properties.put(key, value);
        return this;
    }

    /**
     * Each configSource overload replaces the previous choice, so only the last one called is
     * used.
     */
    public LogbackContextConfigurator configSource(File file) {
        configSource = new ConfigSource(file);
        return this;
    }

    public LogbackContextConfigurator configSource(String filename) {
        configSource = new ConfigSource(filename);
        return this;
    }

    public LogbackContextConfigurator configSource(URL url) {
        configSource = new ConfigSource(url);
        return this;
    }

    public LogbackContextConfigurator configSource(InputStream inputStream) {
        configSource = new ConfigSource(inputStream);
        return this;
    }

    public LoggerContext build() {
        try {
            loggerContext.stop();

            joranConfigurator.setContext(loggerContext);

            // Properties go in before parsing so that ${key} references in the configuration can
            // resolve against them.
            properties.forEach(loggerContext::putProperty);
            configSource.configure(joranConfigurator);
            StatusPrinter.printIfErrorsOccured(loggerContext);
        } catch (JoranException je) {
            StatusPrinter.print(loggerContext);
        }
        return loggerContext;
    }

    private static class ConfigSource {
        public static final ConfigSource NULL_CONFIG_SOURCE = new ConfigSource(null, null, null, null);
        private final File file;
        private final URL url;
        private final String filename;
        private final InputStream inputStream;

        public ConfigSource(File file) {
            this(file, null, null, null);
        }

        public ConfigSource(URL url) {
            this(null, url, null, null);
        }

        public ConfigSource(String filename) {
            this(null, null, filename, null);
        }

        public ConfigSource(InputStream inputStream) {
            this(null, null, null, inputStream);
        }

        private ConfigSource(File file, URL url, String filename, InputStream inputStream) {
            this.file = file;
            this.url = url;
            this.filename = filename;
            this.inputStream = inputStream;
        }

        public void configure(JoranConfigurator configurator) throws JoranException {
            if (file != null) {
                configurator.doConfigure(file);
            } else if (filename != null) {
                configurator.doConfigure(filename);
            } else if (url != null) {
                configurator.doConfigure(url);
            } else if (inputStream != null) {
                configurator.doConfigure(inputStream);
            } else {
                throw new IllegalStateException("At least one config source is required.");
            }
        }
    }
}
