/*
 * Accumulates LoggerMatcher entries in insertion order: each setContextMatcher call appends rather
 * than replaces. getContextMatchers returns the live backing list, so changes a caller makes to it
 * affect this object.
 */
package org.jalrenor.common.logging.logback.filters.contextaware;

import java.util.ArrayList;
import java.util.List;

/**
 * Extracted matchers.
 *
 */
public class ContextMatchers {

    private List<LoggerMatcher> contextMatchers;

    public ContextMatchers() {
        this.contextMatchers = new ArrayList<>();
    }

    public void setContextMatcher(LoggerMatcher matcher) {
        contextMatchers.add(matcher);
    }

    public List<LoggerMatcher> getContextMatchers() {
        return contextMatchers;
    }

    public boolean isEmpty() {
        return contextMatchers.isEmpty();
    }
}
