/*
 * Holds properties in an in-memory hash map that callers fill and empty; lookups read the map
 * directly, and names() exposes its live key set.
 */
package org.jalrenor.common.environment;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapProperties extends AbstractProperties {

    private static final Logger log = LoggerFactory.getLogger(MapProperties.class);

    private Map<String,String> properties = new HashMap<>();

    public MapProperties() {
        this(null);
    }

    public MapProperties(Properties interpolatingProperties) {
        super(interpolatingProperties);
    }

    @Override
    protected Optional<String> getProperty(String name) {
        // An absent key gives an empty Optional rather than a null lookup result.
        if (!properties.containsKey(name)) {
            return Optional.empty();
        }

        return Optional.of(properties.get(name));
    }

    public void addProperty(String name, String value) {
        // Adding an existing name replaces its value.
        properties.put(name, value);
    }

    public void addProperties(Map<String, String> properties) {
        this.properties.putAll(properties);
    }

    public void removeProperty(String name) {
        this.properties.remove(name);
    }

    public void clear() {
        this.properties.clear();
    }

    @Override
    public Set<String> names() {
        return properties.keySet();
    }
}
