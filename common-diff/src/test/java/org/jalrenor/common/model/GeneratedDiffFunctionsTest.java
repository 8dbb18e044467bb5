/*
 * Exercises the DiffFunctionsImpl generated for this package. It builds two Settings graphs,
 * changes the second in many ways, and compares every reported diff, keyed by field path, with an
 * expected left and right pair. A second test checks that each package's generated class knows
 * only the annotated types of its own package.
 */
package org.jalrenor.common.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.builder.Diff;
import org.jalrenor.common.model.other.Owner;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GeneratedDiffFunctionsTest {

    /**
     * Builds a graph whose default repo is the same object as its shared repo. Its secret equals
     * its name, so a diffed secret would show up whenever the names differ.
     */
    static Settings settings(String name, String repoUrl, String ownerName, String checksum) {
        Settings settings = new Settings();
        settings.setName(name);
        settings.setPort(80);
        Proxy proxy = new Proxy();
        proxy.setHost("proxy");
        proxy.setPort(3128);
        settings.setProxy(proxy);
        Repo shared = new Repo("shared", repoUrl);
        settings.setRepos(new ArrayList<>(List.of(shared, new Repo("gone", "g"))));
        settings.setDefaultRepo(shared);
        Owner owner = new Owner();
        owner.setName(ownerName);
        settings.setOwner(owner);
        settings.setChecksum(new Checksum(checksum));
        settings.setSecret(name);
        return settings;
    }

    @Test
    void generatedFunctionsReportEachKindOfChange() {
        Settings before = settings("a", "u1", "ann", "ABC");
        Settings after = settings("b", "u2", "bob", "abc");
        after.getProxy().setPort(8080);
        after.getProxy().setHost("proxy2");
        after.getRepos().removeIf(repo -> repo.getKey().equals("gone"));
        Repo added = new Repo("added", "n");
        after.getRepos().add(added);
        after.setDefaultRepo(added);
        after.setMirrors(Map.of("m", new Repo("m", "x")));
        after.setMode(Mode.PROD);
        after.setTags(List.of("t"));
        after.setEnabled(true);

        // A TreeMap makes the comparison independent of the order in which diffs are reported.
        Map<String, List<Object>> diffs = new TreeMap<>();
        for (Diff<?> diff : new DiffFunctionsImpl().diffFor(Settings.class, before, after).getDiffs()) {
            diffs.put(diff.getFieldName(), Arrays.asList(diff.getLeft(), diff.getRight()));
        }

        // The proxy port changed but is not reported, because Proxy marks only host with
        // DiffInclude. The checksums differ only in case, and secret is ignored. The reference
        // defaultRepo is reported by key, and mode by its code.
        Map<String, List<Object>> expected = new TreeMap<>(Map.of(
                "name", List.of("a", "b"),
                "proxy»host", List.of("proxy", "proxy2"),
                "repos»shared»url", List.of("u1", "u2"),
                "repos»gone»$$deleted", Arrays.asList(before.getRepos().get(1), null),
                "repos»added»$$new", Arrays.asList(null, added),
                "mirrors»m»$$new", Arrays.asList(null, after.getMirrors().get("m")),
                "defaultRepo", List.of("shared", "added"),
                "mode", List.of("dev", "prod"),
                "owner»name", List.of("ann", "bob"),
                "enabled", List.of(false, true)));
        // tags is added through put because Map.of rejects a null left side.
        expected.put("tags", Arrays.asList(null, List.of("t")));
        assertEquals(expected, diffs);

        // A null enum on one side is reported as null rather than failing on its code.
        after.setMode(null);
        Diff<?> mode = new DiffFunctionsImpl().diffFor(Settings.class, before, after).getDiffs().stream()
                .filter(diff -> diff.getFieldName().equals("mode")).findFirst().orElseThrow();
        assertEquals(Arrays.asList("dev", null), Arrays.asList(mode.getLeft(), mode.getRight()));
    }

    @Test
    void containsOnlyTheAnnotatedClassesOfItsPackage() {
        DiffFunctionsImpl functions = new DiffFunctionsImpl();
        assertTrue(functions.containsClass(Repo.class));
        assertFalse(functions.containsClass(Owner.class));
        assertTrue(new org.jalrenor.common.model.other.DiffFunctionsImpl().containsClass(Owner.class));
    }
}
