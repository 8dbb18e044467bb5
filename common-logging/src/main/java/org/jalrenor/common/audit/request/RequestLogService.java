package org.jalrenor.common.audit.request;

import javax.annotation.Nonnull;

/**
 * Helper service that provides access to HTTP request logging.
 */
public interface RequestLogService {

    void logHttpRequest(@Nonnull HttpRequestLogEntry logEntry);

    /**
     * Reports whether entries passed to logHttpRequest would be written.
     */
    boolean isRequestLogEnabled();
}
