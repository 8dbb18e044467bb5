/*
 * Holds a single string, set at construction and read through getHere.
 */
package org.jalrenor.common.logging.logback.filters;

public class Am {
    String here;

    public Am(String here) {
        this.here = here;
    }

    public String getHere() {
        return here;
    }
}
