/*
 * Lets callers choose YAML or Java properties parsing, then either create an empty PropertySet or
 * parse one from a stream.
 */
package org.jalrenor.common.environment.formats;

import java.io.IOException;
import java.io.InputStream;

public interface Format {

    static Format yaml() {
        return new YamlFormat();
    }

    static Format properties() {
        return new JavaPropertiesFormat();
    }

    PropertySet createEmpty();

    /**
     * Read or parse errors surface as IOException from the set's constructor.
     */
    PropertySet load(InputStream source) throws IOException;
}
