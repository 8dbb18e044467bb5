/*
 * Checks that mapToListOfChanges flattens nested maps and lists into "»"-joined paths, with list
 * positions written as {index}.
 */
package org.jalrenor.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MapToDiffConverterTest {

    @Test
    void flattensNestedMapsAndListsAndMarksDeletions() {
        Map<String, Object> nested = new HashMap<>();
        nested.put("b", 1);
        nested.put("c", null);
        // A null value and the "~" string both become a $$deleted entry with a null value. HashMap
        // and Arrays.asList are used because Map.of and List.of reject nulls.
        Map<String, Object> changes = Map.of("a", nested, "x", Arrays.asList(5, Map.of("y", "z"), null), "t", "~");

        assertEquals(Set.of(
                new ConfigNewData<>("a»b", 1),
                new ConfigNewData<>("a»c»$$deleted", null),
                new ConfigNewData<>("x»{0}", 5),
                new ConfigNewData<>("x»{1}»y", "z"),
                new ConfigNewData<>("x»{2}»$$deleted", null),
                new ConfigNewData<>("t»$$deleted", null)), MapToDiffConverter.mapToListOfChanges(changes));
    }
}
