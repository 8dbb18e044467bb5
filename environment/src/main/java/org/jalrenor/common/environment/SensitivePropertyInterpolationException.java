/*
 * Unchecked error for a regular property whose value refers to a sensitive one, e.g. 'Regular
 * property url referring sensitive property password'.
 */
package org.jalrenor.common.environment;

import java.text.MessageFormat;

public class SensitivePropertyInterpolationException extends PropertyException {

    private static final String MESSAGE = "Regular property {0} referring sensitive property {1}";

    public SensitivePropertyInterpolationException(String referringPropertyName, String sensitivePropertyName) {
        super(MessageFormat.format(MESSAGE, referringPropertyName, sensitivePropertyName));
    }
}
