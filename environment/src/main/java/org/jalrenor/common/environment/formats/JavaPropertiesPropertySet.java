/*
 * Wraps a java.util.Properties, filled once from a stream or left empty, and answers PropertySet
 * queries directly from it.
 */
package org.jalrenor.common.environment.formats;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

class JavaPropertiesPropertySet implements PropertySet {

    private Properties root = new Properties();

    public JavaPropertiesPropertySet(InputStream source) throws IOException {
        root.load(source);
    }

    public JavaPropertiesPropertySet() {

    }

    @Override
    public boolean isEmpty() {
        return root.isEmpty();
    }

    @Override
    public Optional<String> getProperty(String key) {
        // A missing key, or a value that is not a String, yields empty, since getProperty then
        // returns null.
        return Optional.ofNullable(root.getProperty(key));
    }

    @Override
    public Set<String> names() {
        // Lists only keys whose key and value are both Strings.
        return root.stringPropertyNames();
    }
}
