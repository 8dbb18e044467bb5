/*
 * A key-value store contract in which put accepts any object but get returns a String.
 */
package org.jalrenor.common.logging.logback.filters.contextaware;

/**
 * Logback Context.
 *
 */
public interface LogbackContext {

    void put(String key, Object value);

    String get(String key);

    void clear();

    void remove(String key);

    void destroy();
}
