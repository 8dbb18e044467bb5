/*
 * Flattens a nested map into a set of ConfigNewData entries, one per leaf, each named by its key
 * path joined with "»". Nested maps recurse with the path so far as their prefix, and lists are
 * first turned into maps keyed "{0}", "{1}" and so on. A null leaf or the string "~" becomes an
 * entry at "path»$$deleted" with a null value.
 */
package org.jalrenor.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public abstract class MapToDiffConverter {

    private MapToDiffConverter() {
    }

    public static Set<ConfigNewData<?>> mapToListOfChanges(Map map) {
        return internalMapToListOfChanges(map, "");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Set<ConfigNewData<?>> internalMapToListOfChanges(Map<String, Object> map, String fieldNamePrefix) {
        return map.entrySet().stream().flatMap(entry -> {
            boolean isList = false;
            // isList is set only when the value is not a Map, because || stops at the first true
            // test.
            if (entry.getValue() instanceof Map || (isList = entry.getValue() instanceof List)) {
                Map<String, Object> entryMap;
                if (isList) {
                    List<Object> list = (List<Object>) entry.getValue();
                    // List items become keys "{0}", "{1}", …; a null item marks a deletion like any
                    // null value.
                    entryMap = IntStream.range(0, list.size()).boxed()
                            .collect(HashMap::new, (items, i) -> items.put(String.format("{%d}", i), list.get(i)), HashMap::putAll);
                } else {
                    entryMap = (Map<String, Object>) entry.getValue();
                }
                return internalMapToListOfChanges(entryMap, addFieldPrefix(fieldNamePrefix, entry)).stream();
            }
            ConfigNewData<Object> newData = new ConfigNewData<>(addFieldPrefix(fieldNamePrefix, entry), entry.getValue());
            // Example: {"a": {"b": 1, "c": "~"}} gives "a»b" with value 1 and "a»c»$$deleted" with
            // null.
            if (entry.getValue() != null && !"~".equals(entry.getValue())) {
                return Stream.of(newData);
            } else {
                return Stream.of(new ConfigNewData<>(addFieldPrefix(fieldNamePrefix, entry) + DiffUtils.DELIMITER + DiffUtils.DELETED_MARKER, null));
            }
        }).collect(Collectors.toSet());
    }

    private static String addFieldPrefix(String fieldNamePrefix, Map.Entry<String, Object> entry) {
        // Top-level keys take no prefix, so they carry no leading "»".
        return (StringUtils.isEmpty(fieldNamePrefix) ? "" : fieldNamePrefix + DiffUtils.DELIMITER) + entry.getKey();
    }
}
