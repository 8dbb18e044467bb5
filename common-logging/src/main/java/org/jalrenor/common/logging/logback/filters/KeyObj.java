/*
 * Holds a single string, set once at construction and read through getValue.
 */
package org.jalrenor.common.logging.logback.filters;

public class KeyObj {
    String value;

    public KeyObj(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
