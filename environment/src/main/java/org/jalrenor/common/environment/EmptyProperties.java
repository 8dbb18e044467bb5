/*
 * Stands in for an absent layer. It holds no names, reports nothing as contained or sensitive,
 * ignores any value reader, returns null from every value and interpolation lookup, and yields a
 * new empty java.util.Properties on each request.
 */
package org.jalrenor.common.environment;

import java.util.Collections;
import java.util.Set;

public class EmptyProperties implements Properties {

    @Override
    public Set<String> names() {
        return Collections.emptySet();
    }

    @Override
    public boolean isSensitive(String property) {
        return false;
    }

    @Override
    public void setPropertyInterpolationValueReader(PropertyInterpolationValueReader propertyInterpolationValueReader) {
    }

    @Override
    public boolean contains(String property) {
        return false;
    }

    @Override
    public String getRawValue(String property) {
        // Returns null for any name, where AbstractProperties throws MissingPropertyException, so
        // contains is the way to test for a value here.
        return null;
    }

    @Override
    public String getValue(String property) {
        return null;
    }

    @Override
    public String getObfuscatedValue(String property) {
        return null;
    }

    @Override
    public Properties getInterpolatingProperties() {
        return null;
    }

    @Override
    public java.util.Properties asNativeProperties() {
        return new java.util.Properties();
    }

    @Override
    public java.util.Properties asNativeProperties(Set<String> propertyNames, boolean interpolate, boolean obfuscate) {
        return new java.util.Properties();
    }
}
