/*
 * Plugs JavaPropertiesPropertySet into Format by handing the stream to its parsing constructor, or
 * creating an unloaded set.
 */
package org.jalrenor.common.environment.formats;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supports keys as read by {@link java.util.Properties#load(InputStream)}
 */
class JavaPropertiesFormat implements Format {

    @Override
    public PropertySet createEmpty() {
        return new JavaPropertiesPropertySet();
    }

    @Override
    public PropertySet load(InputStream source) throws IOException {
        // Properties.load leaves the stream open, so the caller must close it.
        return new JavaPropertiesPropertySet(source);
    }
}
