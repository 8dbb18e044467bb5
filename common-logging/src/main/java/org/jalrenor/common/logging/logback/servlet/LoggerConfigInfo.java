package org.jalrenor.common.logging.logback.servlet;

import ch.qos.logback.classic.LoggerContext;

import java.io.File;

import org.jalrenor.common.logging.logback.LogbackContextConfigurator;

/**
 * The logback config file of one context, named by its context id.
 */
public class LoggerConfigInfo {

    private final String contextId;
    private final File logbackConfigFile;

    public LoggerConfigInfo(String contextId, File logbackConfigFile) {
        this.contextId = contextId;
        this.logbackConfigFile = logbackConfigFile;
    }

    public String getContextId() {
        return contextId;
    }

    public File getLogbackConfigFile() {
        return logbackConfigFile;
    }

    /**
     * Reconfigures the given context from the config file and returns it.
     */
    public LoggerContext configure(LoggerContext context) {
        return LogbackContextConfigurator.configure(context).configSource(logbackConfigFile).build();
    }
}
