/*
 * Resolves string values for logging keys from three sources, tried in order: values stored with
 * put, per-key suppliers, then registered DataRetriever instances. get() looks up a key and, when
 * the full key has no value, walks back along its dot-separated segments. The trailing segments
 * are then read as a JSON Pointer into a non-string value that Jackson converts to a tree. Results
 * can be cached per key, and NIL stands for a key that found an object but no text.
 */
package org.jalrenor.common.logging.logback.filters.contextaware;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class BasicLogbackContext implements LogbackContext {

    // Marker for a key that resolved to no value
    private static final String NIL = "___n_i_l___";

    private final Boolean useCache;
    private ObjectMapper mapper;

    private Map<String, Object> data = new HashMap<>();
    /**
     * Keyed by the full key given to get(); holds either a resolved string or NIL, never a plain
     * miss.
     */
    private Map<String, String> cachedValues = new HashMap<>();
    private Map<String, Supplier<Object>> fetchers = new HashMap<>();
    /**
     * Tried in the order they were added; the first non-null answer wins.
     */
    private List<DataRetriever> retrievers = new ArrayList<>();
    private static final String JSON_PATH_PREFIX = "/";
    /**
     * Compiled pointers keyed by "/" plus the suffix, so each path is parsed only once.
     */
    private Map<String, JsonPointer> jsonPointers = new ConcurrentHashMap<>();

    public BasicLogbackContext(Boolean useCache) {
        this.useCache = useCache;
        this.mapper = new ObjectMapper();
    }

    public BasicLogbackContext() {
        this(true);
    }

    public void addDataRetriever(DataRetriever retriever) {
        this.retrievers.add(retriever);
    }

    public void setKeyValueFetcher(String key, Supplier<Object> supplier) {
        this.fetchers.put(key, supplier);
    }

    @Override
    public void put(String key, Object value) {
        this.data.put(key, value);
    }

    @Override
    public String get(String key) {
        // A cached NIL returns null at once without resolving the key again.
        if (this.useCache && this.cachedValues.containsKey(key)) {
            String value = this.cachedValues.get(key);
            if (Objects.equals(value, NIL)) {
                return null;
            } else {
                return value;
            }
        }
        String value = this.findFirstMatchingKey(key, null);
        // A key found in no source returns null and is not cached, so a later put, fetcher or
        // retriever can still supply it.
        if (this.useCache && value != null) {
            this.cachedValues.put(key, value);
        }
        return Objects.equals(value, NIL) ? null : value;
    }

    /**
     * If the full key has no value, the text after the last dot becomes the suffix and the part
     * before it is looked up, keeping any earlier suffix. For example, "user.name" with a map under
     * "user" reads the pointer "/name", and "user.roles.0" reads "/roles/0".
     */
    private String findFirstMatchingKey(String key, String suffix) {
        String calculatedValue = null;
        if (key != null && !key.isEmpty()) {
            Object value = this.getExplicitValue(key);

            if (value == null) {
                // No value found, check if the key has a separator
                int prefixIndex = key.lastIndexOf(".");
                // An index of 0, as in ".x", stops the walk; "a." continues with key "a" and an
                // empty suffix.
                if (prefixIndex > 0) {
                    String newKey = key.substring(0, prefixIndex);
                    String newSuffix = key.substring(prefixIndex + 1) + (suffix == null ? "" : JSON_PATH_PREFIX + suffix);
                    if (!newKey.isEmpty()) {
                        calculatedValue = this.findFirstMatchingKey(newKey, newSuffix);
                    }
                }
            } else {
                // A non-string value with no suffix resolves to NIL, so get() returns null for it.
                if (!(value instanceof String)) {
                    // Suppose the value is a JSON object
                    if (suffix != null && !suffix.isEmpty()) {
                        JsonNode valueNode = mapper.valueToTree(value);

                        if (valueNode == null) {
                            return NIL;
                        }

                        // If that's the case, try to get key part
                        String jsonPathKey = JSON_PATH_PREFIX + suffix;
                        JsonPointer jsonPointer = jsonPointers.computeIfAbsent(jsonPathKey, JsonPointer::compile);
                        try {
                            JsonNode at = valueNode.at(jsonPointer);
                            // A path that matches nothing yields Jackson's MissingNode, whose text
                            // is empty, so the result is "" rather than null; objects and arrays
                            // also give "".
                            calculatedValue = at.asText();
                        } catch (Exception ex) {
                            // Unresolvable path is treated as no value
                        }

                    }
                    if (calculatedValue == null) {
                        calculatedValue = NIL;
                    }
                } else {
                    // A string is returned as it is even when a suffix remains, so "a.b" with "a"
                    // set to "x" yields "x".
                    calculatedValue = (String) value;
                }
            }
        }
        return calculatedValue;
    }

    private Object getExplicitValue(String key) {
        // A stored null counts as absent and falls through to the fetcher. Unlike a fetcher's
        // exception, a retriever's exception is not caught and reaches the caller of get().
        Object value = this.data.get(key);
        if (value == null) {
            Supplier<Object> fetcher = this.fetchers.get(key);
            if (fetcher != null) {
                try {
                    value = fetcher.get();
                } catch (Exception ex) {
                    // A failing fetcher is treated as no value
                }
            }
        }
        if (value == null) {
            for (DataRetriever retriever : this.retrievers) {
                value = retriever.get(key);
                if (value != null) {
                    break;
                }
            }
        }

        return value;
    }

    @Override
    public void clear() {
        // Retrievers and cached results are kept.
        this.data.clear();
        this.fetchers.clear();
    }

    @Override
    public void remove(String key) {
        // The key's fetcher and any cached result stay, so get() can still return a value for it.
        this.data.remove(key);
    }

    @Override
    public void destroy() {

    }

    public void removeFetcher(String key) {
        this.fetchers.remove(key);
    }

}
