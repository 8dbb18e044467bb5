/*
 * Abstract unchecked base for property errors, built from a message or a cause.
 */
package org.jalrenor.common.environment;

public abstract class PropertyException extends RuntimeException {

    protected PropertyException(String message) {
        super(message);
    }

    protected PropertyException(Throwable cause) {
        super(cause);
    }

}
