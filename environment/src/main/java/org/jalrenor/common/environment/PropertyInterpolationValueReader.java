/*
 * Declares a step that is configured from properties and transforms each value it reads.
 */
package org.jalrenor.common.environment;

public interface PropertyInterpolationValueReader {
    void configure(Properties properties);

    String read(String propertyName, String propertyValue);
}
