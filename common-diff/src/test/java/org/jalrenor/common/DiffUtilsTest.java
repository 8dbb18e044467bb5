/*
 * Tests the static helpers of DiffUtils: diffs of maps and keyed collections, expansion of
 * "»"-joined paths into every ancestor, posting diffs to event buses keyed by path, and conversion
 * of getter names to field names. Results are read through summary, which turns a DiffResult into
 * a map from field name to "left->right" text.
 */
package org.jalrenor.common;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jalrenor.common.model.DiffFunctionsImpl;
import org.jalrenor.common.model.Repo;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DiffUtilsTest {

    /**
     * Collectors.toMap throws on a repeated field name, so each diff path must appear only once.
     */
    private static Map<String, String> summary(DiffResult result) {
        return result.getDiffs().stream().collect(Collectors.toMap(Diff::getFieldName, d -> d.getLeft() + "->" + d.getRight()));
    }

    @Test
    void diffMapAndCollectionReportNewDeletedAndChangedEntries() {
        Repo gone = new Repo("gone", "g");
        Repo added = new Repo("added", "a");
        List<Repo> before = List.of(new Repo("same", "s1"), gone);
        List<Repo> after = List.of(new Repo("same", "s2"), added);
        // Elements are matched by key. same is on both sides and reports its url change under its
        // key. gone is only on the left and gives $$deleted with a null right side. added is only
        // on the right and gives $$new with a null left side.
        Map<String, String> expected = Map.of("same»url", "s1->s2", "gone»$$deleted", gone + "->null",
                "added»$$new", "null->" + added);

        // The collection form takes the key getter and the map form uses the map keys, and both
        // are expected to yield the same diffs.
        assertEquals(expected, summary(DiffUtils.diffCollection(new DiffFunctionsImpl(), Repo.class, Repo::getKey, before, after)));
        assertEquals(expected, summary(DiffUtils.diffMap(new DiffFunctionsImpl(), Repo.class,
                Map.of("same", before.get(0), "gone", gone), Map.of("same", after.get(0), "added", added))));
        // classes the functions do not know are compared whole
        assertEquals(Map.of("a", "1->2", "b", "null->3"),
                summary(DiffUtils.diffMap(new DiffFunctionsImpl(), String.class, Map.of("a", "1", "c", "0"), Map.of("a", "2", "b", "3", "c", "0"))));
    }

    @Test
    void hierarchicalPathsCollectEachDiffUnderEveryAncestor() {
        // For "a»b»c", the prefixes a, a»b and a»b»c each collect it, so a holds both inputs.
        Map<String, Set<String>> paths = DiffUtils.hierarchicalPaths(List.of("a»b»c", "a»d"), Function.identity());

        assertEquals(Map.of("a", Set.of("a»b»c", "a»d"), "a»b", Set.of("a»b»c"), "a»b»c", Set.of("a»b»c"), "a»d", Set.of("a»d")), paths);
    }

    @Test
    void eachBusKeyedByAPathGetsOnePostWithTheDiffsBelowIt() {
        DiffResult changes = new DiffBuilder("l", "r", ToStringStyle.DEFAULT_STYLE, false)
                .append("a»b»c", 1, 2).append("a»d", 1, 2).append("e", 5, 6).build();
        List<Object> onA = new ArrayList<>();
        List<Object> onAB = new ArrayList<>();
        EventBus a = new EventBus();
        a.register(new Object() {
            @Subscribe
            public void on(Set<String> names) {
                onA.add(names);
            }
        });
        EventBus ab = new EventBus();
        ab.register(new Object() {
            @Subscribe
            public void on(Set<String> names) {
                onAB.add(names);
            }
        });

        // Only buses whose path equals a diff's path or is an ancestor of it receive a post, so e
        // reaches no bus. Bus a gets one post holding both of its diffs rather than one post per
        // diff.
        DiffUtils.notifyHierarchicalEventBusIfPresent(Map.of("a", a, "a»b", ab), changes,
                (Collection<Diff<?>> diffs) -> diffs.stream().map(Diff::getFieldName).collect(Collectors.toSet()));

        assertEquals(List.of(Set.of("a»b»c", "a»d")), onA);
        assertEquals(List.of(Set.of("a»b»c")), onAB);
    }

    @Test
    void toFieldNameDropsGetterPrefixesAndCamelCasesDots() {
        assertEquals("fooBar", DiffUtils.toFieldName("getFooBar"));
        assertEquals("enabled", DiffUtils.toFieldName("isEnabled"));
        assertEquals("orgJalrenorCommon", DiffUtils.toFieldName("org.jalrenor.common"));
    }
}
