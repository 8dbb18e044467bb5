/*
 * Plugs YamlPropertySet into Format: createEmpty holds no document, and load parses the stream as
 * a YAML tree.
 */
package org.jalrenor.common.environment.formats;

import java.io.IOException;
import java.io.InputStream;

class YamlFormat implements Format {

    public YamlFormat() {
    }

    @Override
    public PropertySet createEmpty() {
        return new YamlPropertySet();
    }

    @Override
    public PropertySet load(InputStream source) throws IOException {
        return new YamlPropertySet(source);
    }
}
