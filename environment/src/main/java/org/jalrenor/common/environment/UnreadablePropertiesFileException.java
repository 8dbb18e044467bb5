/*
 * Unchecked wrapper for an IOException raised while reading a properties file.
 */
package org.jalrenor.common.environment;

import java.io.IOException;

public class UnreadablePropertiesFileException extends RuntimeException {
    public UnreadablePropertiesFileException(IOException cause) {
        super(cause);
    }
}
