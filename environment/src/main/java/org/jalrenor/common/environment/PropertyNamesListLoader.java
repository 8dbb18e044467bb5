/*
 * Reads sets of property names from text resources, one name per line.
 */
package org.jalrenor.common.environment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PropertyNamesListLoader {
    private static final Logger log = LoggerFactory.getLogger(PropertyNamesListLoader.class);

    public static Set<String> load(InputStream inputStream) throws IOException {
        // Lines are trimmed, and blank lines and '#' lines are dropped; duplicates collapse in the
        // unordered set. The stream is left open for the caller.
        return IOUtils.readLines(inputStream, StandardCharsets.UTF_8)
                .stream()
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .filter(s -> !s.startsWith("#"))
                .collect(Collectors.toSet());
    }

    public static Set<String> load(ClassLoader classLoader, String resource) throws IOException {
        try (InputStream inputStream = classLoader.getResourceAsStream(resource)) {
            // A missing resource only logs a warning and yields an empty immutable set, so callers
            // need no null check.
            if (inputStream == null) {
                log.warn("Resource {} not found, ignoring", resource);
                return Collections.emptySet();
            }

            return load(inputStream);
        }
    }

    private PropertyNamesListLoader() {
        // Throwing also blocks reflective instantiation.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
