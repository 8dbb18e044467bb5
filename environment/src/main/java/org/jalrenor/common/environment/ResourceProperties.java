/*
 * Serves properties parsed once, at construction, from a classpath resource in a given format;
 * later lookups and names() delegate to the parsed set.
 */
package org.jalrenor.common.environment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.common.environment.formats.Format;
import org.jalrenor.common.environment.formats.PropertySet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceProperties extends AbstractProperties {

    private static final Logger log = LoggerFactory.getLogger(ResourceProperties.class);

    private PropertySet propertySet;

    public ResourceProperties(String resourcePath, Format format, Properties interpolatingProperties) {
        super(interpolatingProperties);
        loadFromResource(resourcePath, format);
    }

    private void loadFromResource(String resourcePath, Format format) {
        // Class.getResourceAsStream resolves a path without a leading slash against this class's
        // package; try-with-resources closes the stream after parsing.
        try (InputStream propertiesStream = getClass().getResourceAsStream(resourcePath)) {
            if (propertiesStream != null) {
                propertySet = format.load(propertiesStream);
            } else {
                // A missing or unreadable resource logs a warning and falls back to the format's
                // empty set, so neither case fails construction.
                log.warn("Unable to find resource {}; matching resource properties will be empty.", resourcePath);
                propertySet = format.createEmpty();
            }
        } catch (IOException ioe) {
            log.warn("Unable to load resource {}; matching resource properties will be empty.", resourcePath, ioe);
            propertySet = format.createEmpty();
        }
    }

    @Override
    protected Optional<String> getProperty(String name) {
        return propertySet.getProperty(name);
    }

    @Override
    public Set<String> names() {
        return propertySet.names();
    }
}
