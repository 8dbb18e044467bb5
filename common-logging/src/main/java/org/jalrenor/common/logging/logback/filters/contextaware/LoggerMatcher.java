package org.jalrenor.common.logging.logback.filters.contextaware;

/**
 * Extracted logback matchers.
 *
 */
public class LoggerMatcher {

    /**
     * Name of the logger to match.
     */
    private String loggerName;

    /**
     * Actual level if matched.
     */
    private String logLevel;

    public String getLoggerName() {
        return loggerName;
    }

    /**
     * Named setName, not setLoggerName, so bean-style binding sees a property called "name".
     */
    public void setName(String loggerName) {
        this.loggerName = loggerName;
    }

    public String getLogLevel() {
        return logLevel;
    }

    /**
     * Stored as raw text; nothing here checks that it is a valid level.
     */
    public void setLevel(String logLevel) {
        this.logLevel = logLevel;
    }
}
