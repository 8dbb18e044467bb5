/*
 * Exposes JVM system properties and queries System on each call, so later changes are seen;
 * names() lists only entries whose key and value are strings.
 */
package org.jalrenor.common.environment;

import java.util.Optional;
import java.util.Set;

public class SystemProperties extends AbstractProperties {

    public SystemProperties() {
        this(null);
    }


    public SystemProperties(Properties interpolatingProperties) {
        super(interpolatingProperties);
    }

    @Override
    protected Optional<String> getProperty(String name) {
        return Optional.ofNullable(System.getProperty(name));
    }

    @Override
    public Set<String> names() {
        return System.getProperties().stringPropertyNames();
    }
}
