package org.jalrenor.common.logging.logback.filters.contextaware;

/**
 * Retrieves data from the current execution context.
 *
 */
public interface DataRetriever {

    String NIL = "___n_i_l___";

    Object get(String key);
}
