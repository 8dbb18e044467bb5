/*
 * Sets up a logback LoggerContext for one servlet context, reloads it when its config file
 * changes, and tears it down. configureLogbackContext must run before startWatchDog, which hands
 * the stored context to the watchdog, and destroy relies on startWatchDog having run. When the
 * logback.ContextSelector system property is set, the config is bound through
 * LogbackContextSelector around the context lookup and each reload, and unbound in a finally block
 * even if that step throws.
 */
package org.jalrenor.common.logging.logback.servlet;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.selector.ContextSelector;
import ch.qos.logback.classic.util.ContextSelectorStaticBinder;

import java.util.Objects;

import org.jalrenor.common.util.FileWatchDog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages lifecycle of logback configuration for a specific servlet context.
 */
public class LogbackConfigManager {

    private final LoggerConfigInfo configInfo;
    private LogbackConfigWatchDog configWatchDog;
    private LoggerContext loggerContext;

    public LogbackConfigManager(LoggerConfigInfo configInfo) {
        this.configInfo = Objects.requireNonNull(configInfo, "logger config info is required");
    }

    public void configureLogbackContext() {
        LoggerContext context;
        // With a selector, configure is never called here; the config is only bound while the
        // context is fetched from the factory.
        if (isSelectorUsed()) {
            // use selector to bind the config with the context
            LogbackContextSelector.bindConfig(configInfo);
            try {
                context = getOrInitLoggerContext();
            } finally {
                LogbackContextSelector.unbindConfig();
            }
        } else {
            context = getOrInitLoggerContext();
            // Without a selector, the context returned by configure replaces the one from the
            // factory.
            context = configInfo.configure(context);
        }
        // Fails fast if configure returned null, so later calls never see a null context.
        loggerContext = Objects.requireNonNull(context, "logger context is required");
    }

    public void startWatchDog(Long refreshInterval) {
        configWatchDog = new LogbackConfigWatchDog(loggerContext, configInfo);
        // A null interval leaves the FileWatchDog default delay in place.
        if (refreshInterval != null) {
            configWatchDog.setDelay(refreshInterval);
        }
        configWatchDog.start();
    }

    private static LoggerContext getOrInitLoggerContext() {
        // The cast holds only when logback is the SLF4J backend; otherwise it throws
        // ClassCastException.
        return (LoggerContext) LoggerFactory.getILoggerFactory();
    }

    public void relaxWebComponentLogLevel() {
        try {
            LoggerContext loggerContext = getOrInitLoggerContext();
            loggerContext.getLogger("com.sun.jersey.spi.container.servlet.WebComponent").setLevel(Level.ERROR);
        } catch (Exception e) {
            System.err.println("Could not relax WebComponent log level. Continuing.");
        }
    }

    public void destroy() {
        // configWatchDog is read without a null check, so startWatchDog must have been called
        // first.
        configWatchDog.interrupt();
        ContextSelector selector = ContextSelectorStaticBinder.getSingleton().getContextSelector();
        // detach context from selector
        selector.detachLoggerContext(configInfo.getContextId());
        // stop context
        configWatchDog.loggerContext.stop();
    }

    private class LogbackConfigWatchDog extends FileWatchDog {

        private final Logger log = LoggerFactory.getLogger(LogbackConfigWatchDog.class);
        private LoggerContext loggerContext;
        private LoggerConfigInfo configInfo;
        private final boolean selectorUsed;

        public LogbackConfigWatchDog(LoggerContext loggerContext, LoggerConfigInfo configInfo) {
            super(configInfo.getLogbackConfigFile(), false);
            setName("logback-watchdog");
            // Read once, so later changes to the property do not affect reloads.
            selectorUsed = isSelectorUsed();
            this.configInfo = configInfo;
            this.loggerContext = Objects.requireNonNull(loggerContext, "logger context is required");
            // Runs the inherited file check once during construction.
            checkAndConfigure();
        }

        @Override
        protected void doOnChange() {
            if (selectorUsed) {
                bind(configInfo);
            }
            try {
                configInfo.configure(loggerContext);
                log.info("Reloaded logback config from: {}.", file.getAbsolutePath());
            } finally {
                if (selectorUsed) {
                    unbind();
                }
            }
        }

        private void bind(LoggerConfigInfo configInfo) {
            LogbackContextSelector.bindConfig(configInfo);
        }

        private void unbind() {
            LogbackContextSelector.unbindConfig();
        }
    }

    /**
     * Returns true if "logback.ContextSelector" system property is set, indicating that custom selector is to be used.
     */
    private boolean isSelectorUsed() {
        // Any value, including an empty string, counts as set.
        return System.getProperty("logback.ContextSelector") != null;
    }
}
