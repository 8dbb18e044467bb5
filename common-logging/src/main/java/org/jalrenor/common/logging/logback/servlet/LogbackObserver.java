package org.jalrenor.common.logging.logback.servlet;

/**
 * Observer interface for logback related actions.
 */
public interface LogbackObserver {

    /**
     * Implementations supply the action; it takes no arguments and returns nothing.
     */
    void doAction();
}
