/*
 * Unchecked error that names every missing property in one message.
 */
package org.jalrenor.common.environment;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;

public class MissingPropertyException extends PropertyException {

    private static final String MESSAGE = "Missing property: {0}";

    public MissingPropertyException(Collection<String> missingPropertyNames) {
        super(MessageFormat.format(MESSAGE, toString(missingPropertyNames)));
    }

    public MissingPropertyException(String missingPropertyName) {
        this(Collections.singletonList(missingPropertyName));
    }

    /**
     * Joins the names with a comma and a space: [a, b] gives 'Missing property: a, b', and an
     * empty collection leaves nothing after the colon.
     */
    private static String toString(Collection<String> missingPropertyNames) {
        return String.join(", ", missingPropertyNames);
    }
}
