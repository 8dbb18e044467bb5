package org.jalrenor.common.environment.formats;

import java.util.Optional;
import java.util.Set;

/**
 * A read-only set of settings; a lookup for an absent key gives an empty Optional, never null.
 */
public interface PropertySet {

    boolean isEmpty();

    /**
     * Looks up for any type of values (numbers, strings, booleans) and returns them as a string.
     * Will NOT return keys whose value is an object or a null!
     */
    Optional<String> getProperty(String key);

    /**
     * Returns all the key names, traversing the hierarchy in an implementation defined way.
     */
    Set<String> names();
}
