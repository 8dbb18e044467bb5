package org.jalrenor.common.environment;

import java.util.Set;

/**
 * Named string properties, backed here by a map, a classpath resource, JVM system properties or a
 * stack of layers.
 */
public interface Properties {
    Set<String> names();

    boolean isSensitive(String name);

    void setPropertyInterpolationValueReader(PropertyInterpolationValueReader valueReader);

    boolean contains(String name);

    String getRawValue(String name);

    String getValue(String name);

    String getObfuscatedValue(String name);

    Properties getInterpolatingProperties();

    java.util.Properties asNativeProperties();

    java.util.Properties asNativeProperties(Set<String> interpolationPropertyWhiteList, boolean sensitiveProperties, boolean rawValues);
}
