package org.jalrenor.common.logging.logback.servlet;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.selector.ContextSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Selected by starting the JVM with -Dlogback.ContextSelector naming this class. A config bound to
 * the current thread selects the context kept under its id, made from that config on first use;
 * without one, the default context is used.
 */
public class LogbackContextSelector implements ContextSelector {

    private static final ThreadLocal<LoggerConfigInfo> boundConfig = new ThreadLocal<>();

    private final LoggerContext defaultContext;
    private final Map<String, LoggerContext> contexts = new ConcurrentHashMap<>();

    public LogbackContextSelector(LoggerContext defaultContext) {
        this.defaultContext = defaultContext;
    }

    public static void bindConfig(LoggerConfigInfo configInfo) {
        boundConfig.set(configInfo);
    }

    public static void unbindConfig() {
        boundConfig.remove();
    }

    @Override
    public LoggerContext getLoggerContext() {
        LoggerConfigInfo configInfo = boundConfig.get();
        if (configInfo == null) {
            return defaultContext;
        }
        synchronized (contexts) {
            LoggerContext context = contexts.get(configInfo.getContextId());
            if (context == null) {
                context = new LoggerContext();
                context.setName(configInfo.getContextId());
                // Kept before configuring, so a lookup made while configuring finds it.
                contexts.put(configInfo.getContextId(), context);
                configInfo.configure(context);
            }
            return context;
        }
    }

    @Override
    public LoggerContext getLoggerContext(String name) {
        return contexts.get(name);
    }

    @Override
    public LoggerContext getDefaultLoggerContext() {
        return defaultContext;
    }

    @Override
    public LoggerContext detachLoggerContext(String loggerContextName) {
        return contexts.remove(loggerContextName);
    }

    @Override
    public List<String> getContextNames() {
        return new ArrayList<>(contexts.keySet());
    }
}
