package org.jalrenor.common.environment;

import java.text.MessageFormat;
import java.util.Collection;

/**
 * Happens when cyclic interpolation is detected:
 *   a: ${b}
 *   b: ${c}
 *   c: ${a}
 * Here requesting `a` leads to this exception being thrown.
 *
 */
public class CyclicPropertyException extends PropertyException {

    private static final String MESSAGE = "Cycle detected in property {0}: {1}";

    /**
     * Names are joined in the collection's iteration order. With "a" and ["b", "a"], the message
     * is "Cycle detected in property a: b -> a".
     */
    public CyclicPropertyException(String propertyName, Collection<String> cyclePropertyNames) {
        super(
                MessageFormat.format(
                        MESSAGE,
                        propertyName,
                        toString(cyclePropertyNames)
                )
        );
    }

    private static String toString(Collection<String> cyclePropertyNames) {
        return String.join(" -> ", cyclePropertyNames);
    }

}
