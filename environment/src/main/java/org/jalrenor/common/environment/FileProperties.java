/*
 * Reads properties from one file in a given Format into a PropertySet and answers lookups from
 * that snapshot, while AbstractProperties adds interpolation and sensitivity on top. The
 * constructor reads the file once, and it is read again only when reload is called, each read
 * replacing the whole snapshot. requireReadable turns a read error into an exception; otherwise
 * the content becomes the format's empty set. warnIfEmpty logs when the result has no entries.
 */
package org.jalrenor.common.environment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.common.environment.formats.Format;
import org.jalrenor.common.environment.formats.PropertySet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A read-only Properties implementation backed by a file.
 * Unlike the {@link SystemProperties} and {@link EnvironmentProperties} classes, this object
 * is not live, and must be reloaded explicitly.
 *
 */
public class FileProperties extends AbstractProperties {

    private static final Logger log = LoggerFactory.getLogger(FileProperties.class);

    private final boolean requireReadable;
    private final boolean warnIfEmpty;
    private final Format format;
    private Path filePath;
    private PropertySet propertySet;

    /**
     * Using null for {@code interpolatingProperties}
     */
    public FileProperties(Path filePath, boolean requireReadable, boolean warnIfEmpty, Format format) {
        this(filePath, requireReadable, warnIfEmpty, format, null);
    }

    /**
     * reload is called here after all fields are set; a subclass override of reload would run
     * before that subclass's own fields are initialized.
     */
    public FileProperties(Path filePath, boolean requireReadable, boolean warnIfEmpty, Format format, Properties interpolatingProperties) {
        super(interpolatingProperties);
        this.requireReadable = requireReadable;
        this.warnIfEmpty = warnIfEmpty;
        this.format = format;
        this.filePath = filePath;
        //noinspection OverridableMethodCallDuringObjectConstruction
        reload();
    }

    public void reload() {
        // Errors from opening the file and any IOException from format.load are handled alike.
        try (InputStream inputStream = Files.newInputStream(filePath)) {
            propertySet = format.load(inputStream);
        } catch (IOException ioe) {
            if (requireReadable) {
                throw new UnreadablePropertiesFileException(ioe);
            }
            // With requireReadable false, a missing file simply gives an empty layer.
            propertySet = format.createEmpty();
        }

        if (warnIfEmpty) {
            // Checked after either branch, so an unreadable optional file also logs this warning
            // when warnIfEmpty is set.
            if (isEmpty()) {
                log.warn("File {} is empty.", filePath);
            }
        }
    }

    protected boolean isEmpty() {
        return propertySet.isEmpty();
    }

    @Override
    protected Optional<String> getProperty(String property) {
        return propertySet.getProperty(property);
    }

    @Override
    public Set<String> names() {
        return propertySet.names();
    }
}
