/*
 * Interpolation reader that returns each value unchanged and ignores configuration, shared through
 * a lazily created instance.
 */
package org.jalrenor.common.environment;

import java.util.concurrent.atomic.AtomicReference;

public class NoopPropertyInterpolationValueReader implements PropertyInterpolationValueReader {

    private static final AtomicReference<NoopPropertyInterpolationValueReader> instance = new AtomicReference<>();

    public NoopPropertyInterpolationValueReader() {
    }

    @Override
    public String read(String propertyName, String propertyValue) {
        return propertyValue;
    }

    @Override
    public void configure(Properties properties) {
    }

    public static NoopPropertyInterpolationValueReader getInstance() {
        NoopPropertyInterpolationValueReader value = instance.get();
        if (value == null) {
            // The second get under the lock stops two threads that both saw null from storing
            // different instances; the public constructor can still create others.
            synchronized(instance) {
                value = instance.get();
                if (value == null) {
                    value = new NoopPropertyInterpolationValueReader();
                    instance.set(value);
                }
            }
        }

        return value;
    }
}
