/*
 * Static helpers built on the commons-lang DiffBuilder compare maps, keyed collections and single
 * objects, nesting the diffs of classes the DiffFunctions callback handles under paths joined with
 * "»". diffCollection keys each element and hands off to diffMap, which walks the lhs keys and
 * then the rhs-only keys. For each key, diffByType either recurses through diffInternalClass and
 * appendDiffResult or compares the two values directly, and an object present on one side only
 * yields a "$$new" or "$$deleted" diff. hierarchicalPaths then groups a result's diffs under every
 * prefix of their paths, which notifyHierarchicalEventBusIfPresent uses to post to buses
 * registered per path.
 */
package org.jalrenor.common;

import com.google.common.eventbus.EventBus;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.text.WordUtils;

public abstract class DiffUtils {

    /**
     * Path segment reported when an object exists only on the right-hand side; DELETED_MARKER is
     * its counterpart for the left-hand side only.
     */
    public static final String NEW_MARKER = "$$new";
    public static final String DELETED_MARKER = "$$deleted";
    /**
     * Joins a parent field name to a nested one, as in "items»price"; extractAllParents splits
     * paths on it.
     */
    public static final String DELIMITER = "»";

    /**
     * A private constructor on an abstract class prevents instances and outside subclasses.
     */
    private DiffUtils() {
    }

    public static <T> DiffResult diffMap(DiffFunctions configurable,
                                         Class<T> c,
                                         Map<String, ? extends T> lhs,
                                         Map<String, ? extends T> rhs) {
        // Null maps count as empty, so a null side makes every key of the other side differ.
        Map<String, ? extends T> localRhs = rhs != null ? rhs : Collections.emptyMap();
        Map<String, ? extends T> localLhs = lhs != null ? lhs : Collections.emptyMap();
        // testTriviallyEqual is false, so entries are compared even when the maps are equal;
        // DiffBuilder also rejects null objects, which the empty-map defaults avoid.
        DiffBuilder db = new DiffBuilder(localLhs, localRhs, ToStringStyle.DEFAULT_STYLE, false);
        // deleted + same keys
        localLhs.forEach((key, lhsValue) -> diffByType(configurable, c, localRhs, db, key, lhsValue));
        // new keys
        localRhs.keySet()
                .stream()
                .filter(k -> !localLhs.containsKey(k))
                .forEach(key -> diffByType(configurable, c, localRhs, db, key, null));
        return db.build();
    }

    /**
     * For a class the callback handles, the two values are diffed recursively and each nested diff
     * is filed under "key»field". Otherwise the pair is appended as one diff, which DiffBuilder
     * records only when the values are not equal. A key missing from rhs reads as null.
     */
    private static <T> void diffByType(DiffFunctions configurable,
                                       Class<T> c,
                                       Map<String, ? extends T> localRhs,
                                       DiffBuilder db,
                                       String key,
                                       T lhs) {
        if (configurable.containsClass(c)) {
            appendDiffResult(db, key, diffInternalClass(configurable, c, lhs, localRhs.get(key)));
        } else {
            db.append(key, lhs, localRhs.get(key));
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static <T> DiffResult diffCollection(DiffFunctions configurable,
                                                Class<T> c,
                                                Function<T, Object> keyExtractor,
                                                Collection<? extends T> lhs,
                                                Collection<? extends T> rhs) {
        // Null collections count as empty.
        Collection<? extends T> localLhs = lhs != null ? lhs : Collections.emptyList();
        Collection<? extends T> localRhs = rhs != null ? rhs : Collections.emptyList();
        // Keys are compared by their string form, with a null key rendered as "null"; two elements
        // whose keys print the same within one collection make Collectors.toMap throw
        // IllegalStateException.
        Function<T, String> keyToString = t -> "" + keyExtractor.apply(t);
        return diffMap(configurable,
                c,
                localLhs.stream().collect(Collectors.toMap(keyToString, Function.identity())),
                localRhs.stream().collect(Collectors.toMap(keyToString, Function.identity()))
        );
    }

    public static <T> DiffResult diffInternalClass(DiffFunctions configurable,
                                                   Class<T> c,
                                                   T lhs,
                                                   T rhs) {
        if ((lhs == null) || (rhs == null)) {
            // the object exists on only one side, so it is reported as new or deleted
            Optional<Object> optionalLhs = emptyOrNotEmpty(lhs);
            Optional<Object> optionalRhs = emptyOrNotEmpty(rhs);
            // Example: a value present only under rhs map key "x" gives a diff named "$$new" here,
            // which appendDiffResult then files as "x»$$new".
            return new DiffBuilder(optionalLhs, optionalRhs, ToStringStyle.DEFAULT_STYLE, false)
                    .append((lhs == null) ? NEW_MARKER : DELETED_MARKER, lhs, rhs)
                    .build();
        }
        return configurable.diffFor(c, lhs, rhs);
    }

    private static Optional<Object> emptyOrNotEmpty(Object object) {
        return Optional.ofNullable(object);
    }

    // Appends each diff of the result under "fieldName»diffFieldName"
    public static DiffBuilder appendDiffResult(DiffBuilder diffBuilder, final String fieldName, final DiffResult diffResult) {
        // Both checks throw IllegalArgumentException through Validate.isTrue.
        validateFieldNameNotNull(fieldName);
        Validate.isTrue(diffResult != null, "Diff result cannot be null");
        for (final Diff<?> diff : diffResult.getDiffs()) {
            diffBuilder.append(getDiffKey(fieldName, diff.getFieldName()), diff.getLeft(), diff.getRight());
        }
        return diffBuilder;
    }

    /**
     * Performs the same grouping as hierarchicalPaths under a second name.
     */
    public static <T> Map<String, Set<T>> diffForField(Collection<T> diffs, Function<T, String> getFieldName) {
        return hierarchicalPaths(diffs, getFieldName);
    }

    private static String getDiffKey(String fieldName, String key) {
        return fieldName + DELIMITER + key;
    }

    private static void validateFieldNameNotNull(String fieldName) {
        Validate.isTrue(fieldName != null, "Field name cannot be null");
    }

    /**
     * Posts one event for each path that has a bus in eventBuses, built from all diffs at or below
     * that path. For example, a bus under "a" receives the diffs at "a»b" and "a»b»c" together,
     * while paths without a bus are skipped.
     */
    public static <T> void notifyHierarchicalEventBusIfPresent(Map<String, EventBus> eventBuses,
                                                               DiffResult changes,
                                                               Function<Collection<Diff<?>>, T> computeDiffResult) {
        hierarchicalPaths(changes.getDiffs(), Diff::getFieldName)
                .forEach((key, diffList) ->
                        Optional.ofNullable(eventBuses.get(key))
                                .ifPresent(value -> value.post(computeDiffResult.apply(diffList))));
    }


    /**
     * @param changes - changes
     * @param <T>     type of elements
     * @return - map of
     * [hierarchical path, delta metadata]
     * i.e "a", set of elements
     * "a»b" set of elements
     */
    public static <T> Map<String, Set<T>> hierarchicalPaths(Collection<T> changes, Function<T, String> getFieldName) {
        // Example: one diff at "a»b»c" is collected under "a", "a»b" and "a»b»c". The sets hold
        // each diff by identity, since a Diff's equality ignores its field name.
        return changes.stream()
                .flatMap(diff -> extractAllParents(diff, getFieldName))
                .<Map<String, Set<T>>>reduce(new HashMap<>(),
                        DiffUtils::appendPath,
                        DiffUtils::combinePaths
                );
    }

    /**
     * Mutates and returns the accumulator, adding the diff to the identity set for its path and
     * creating that set on first use.
     */
    private static <T> Map<String, Set<T>> appendPath(Map<String, Set<T>> allPaths,
                                                      Map.Entry<String, T> currPath) {
        allPaths.computeIfAbsent(currPath.getKey(), key -> Collections.newSetFromMap(new IdentityHashMap<>()))
                .add(currPath.getValue());
        return allPaths;
    }

    private static <T> Map<String, Set<T>> combinePaths(Map<String, Set<T>> allPaths1,
                                                        Map<String, Set<T>> allPaths2) {
        Map<String, Set<T>> accRes = new HashMap<>();
        // User is responsible for not having equal keys!
        accRes.putAll(allPaths1);
        // When a path is in both maps, this put keeps the set from allPaths2.
        accRes.putAll(allPaths2);
        return accRes;
    }

    /**
     * Maps the full path, and each prefix that ends just before a "»", to the same diff. Trace for
     * "a»b»c": lastIndexOf from 5 finds 3, giving "a»b"; from 2 it finds 1, giving "a"; from 0 it
     * finds nothing, so the loop ends. The loop also stops at index 0, so a leading "»" yields no
     * empty prefix.
     */
    private static <T> Stream<Map.Entry<String, T>> extractAllParents(T diff, Function<T, String> getFieldName) {
        Map<String, T> diffs = new HashMap<>();
        String fullName = getFieldName.apply(diff);
        diffs.put(fullName, diff);
        for (int i = 0, prev = fullName.length(); (i = fullName.lastIndexOf(DELIMITER, prev)) > 0; prev = i - 1) {
            diffs.put(fullName.substring(0, i), diff);
        }
        return diffs.entrySet().stream();
    }

    /**
     * Example: "getUser.name" loses "get" and becomes "User name", which is capitalised to "User
     * Name", joined to "UserName" and uncapitalised to "userName".
     */
    public static String toFieldName(String method) {
        // Methods can start with get/is
        String noGet = method.replaceFirst("^(get|is)", "");
        // Dotted names are turned into a single camel cased name
        return StringUtils.uncapitalize(WordUtils.capitalize(noGet.replace(".", " ")).replace(" ", ""));
    }
}
