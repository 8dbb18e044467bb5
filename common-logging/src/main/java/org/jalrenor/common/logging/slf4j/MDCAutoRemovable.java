package org.jalrenor.common.logging.slf4j;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.MDC;

/**
 * Puts keys into the MDC and removes every one of them on close, so it fits a try-with-resources.
 */
public class MDCAutoRemovable implements Closeable {

    private final List<String> keys = new ArrayList<>();

    public MDCAutoRemovable put(String key, String value) {
        MDC.put(key, value);
        keys.add(key);
        return this;
    }

    @Override
    public void close() {
        keys.forEach(MDC::remove);
    }
}
