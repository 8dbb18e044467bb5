/*
 * Tests DiffMerger.mergeDiffs on a Settings graph, with changes fed either through
 * MapToDiffConverter or as hand-built ConfigNewData sets. Each test then reads the changed graph
 * back through its getters. Cases cover plain and nested values, keyed list and map entries,
 * deletions, whole-element replacement, index placeholders, references, and the exceptions raised
 * for bad input.
 */
package org.jalrenor.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.common.model.Mode;
import org.jalrenor.common.model.PluginImpl;
import org.jalrenor.common.model.Repo;
import org.jalrenor.common.model.Settings;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiffMergerTest {

    /**
     * Builds a fresh fixture for each test: repos keep, drop and swap in a mutable ArrayList, plus
     * one mirror under old.
     */
    private static Settings settingsWithRepos() {
        Settings settings = new Settings();
        settings.setRepos(new ArrayList<>(List.of(new Repo("keep", "k"), new Repo("drop", "d"), new Repo("swap", "s"))));
        settings.getMirrors().put("old", new Repo("old", "o"));
        return settings;
    }

    /**
     * Collectors.toMap throws on a repeated key, so this also checks that no two repos share a key
     * after a merge.
     */
    private static Map<String, String> urls(List<Repo> repos) {
        return repos.stream().collect(Collectors.toMap(Repo::getKey, Repo::getUrl));
    }

    @Test
    void mergesAMapOfChangesIntoTheObjectGraph() {
        Settings settings = settingsWithRepos();
        // Strings such as "8080", "true" and "prod" are expected to become an Integer, a boolean
        // and the Mode with that code. "~" deletes, and a nested map under repos or mirrors
        // addresses an entry by key, adding the entry when it is absent.
        Map<String, Object> changes = Map.of(
                "name", "main",
                "port", "8080",
                "enabled", "true",
                "mode", "prod",
                "proxy", Map.of("host", "proxy.local"),
                "plugin", Map.of("name", "audit"),
                "owner", Map.of("name", "ann"),
                "tags", List.of("b", "a"),
                "repos", Map.of("keep", Map.of("url", "k2"), "drop", "~", "added", Map.of("url", "n")),
                "mirrors", Map.of("new", Map.of("url", "m"), "old", "~"));

        // The same object comes back, changed in place.
        assertSame(settings, DiffMerger.mergeDiffs(settings, MapToDiffConverter.mapToListOfChanges(changes)));

        assertEquals("main", settings.getName());
        assertEquals(8080, settings.getPort());
        assertTrue(settings.isEnabled());
        assertEquals(Mode.PROD, settings.getMode());
        assertEquals("proxy.local", settings.getProxy().getHost());
        // plugin is typed as the Plugin interface, so its defaultImpl, PluginImpl, is expected to
        // be created.
        assertInstanceOf(PluginImpl.class, settings.getPlugin());
        assertEquals("audit", settings.getPlugin().getName());
        assertEquals("ann", settings.getOwner().getName());
        assertEquals(List.of("b", "a"), settings.getTags());
        assertEquals(Map.of("keep", "k2", "swap", "s", "added", "n"), urls(settings.getRepos()));
        assertEquals(Set.of("new"), settings.getMirrors().keySet());
        assertEquals("m", settings.getMirrors().get("new").getUrl());
        // A mirror added through the map gets its key field from the map key.
        assertEquals("new", settings.getMirrors().get("new").getKey());
    }

    @Test
    void newReplacesAnElementAndPlaceholdersResolveThroughTheKeyField() {
        Settings settings = settingsWithRepos();
        Repo replacement = new Repo("swap", "s2");

        // $$new replaces swap whole. {0} matches no repo, so its key and url build a new element.
        // {1} gets key keep, so it resolves to the existing keep repo, whose url becomes k3.
        DiffMerger.mergeDiffs(settings, Set.of(
                new ConfigNewData<>("repos»swap»$$new", replacement),
                new ConfigNewData<>("repos»{0}»key", "placed"),
                new ConfigNewData<>("repos»{0}»url", "p"),
                new ConfigNewData<>("repos»{1}»key", "keep"),
                new ConfigNewData<>("repos»{1}»url", "k3")));

        assertTrue(settings.getRepos().contains(replacement));
        assertEquals(Map.of("keep", "k3", "drop", "d", "swap", "s2", "placed", "p"), urls(settings.getRepos()));
    }

    @Test
    void referencesResolveAgainstReferenceableCollections() {
        Settings settings = settingsWithRepos();

        // The string keep is looked up among the DiffReferenceable repos, and the existing object
        // is set rather than a copy.
        DiffMerger.mergeDiffs(settings, Set.of(new ConfigNewData<>("defaultRepo", "keep")));
        assertSame(settings.getRepos().get(0), settings.getDefaultRepo());

        // late is added and referenced in one merge, so the reference must see repos added in the
        // same batch.
        DiffMerger.mergeDiffs(settings, MapToDiffConverter.mapToListOfChanges(Map.of(
                "repos", Map.of("late", Map.of("url", "l")), "defaultRepo", "late")));
        assertEquals("l", settings.getDefaultRepo().getUrl());

        DiffMerger.mergeDiffs(settings, MapToDiffConverter.mapToListOfChanges(Map.of(
                "routes", List.of(Map.of("path", "/a", "repo", "keep"), Map.of("path", "/b")),
                "proxy", Map.of("route", Map.of("repo", "swap")))));
        assertEquals("/b", settings.getRoutes().get(1).getPath());
        assertSame(settings.getRepos().get(0), settings.getRoutes().get(0).getRepo());
        assertSame(settings.getRepos().get(2), settings.getProxy().getRoute().getRepo());
    }

    @Test
    void errorsAreReported() {
        Settings settings = settingsWithRepos();

        // Checks one failure each: an unknown key, a root without the annotation, a reference with
        // no match, two values for one plain field, and an enum value that matches no code.
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                () -> DiffMerger.mergeDiffs(settings, Set.of(new ConfigNewData<>("nope", "x"))));
        assertEquals("Key \"nope\" is not part of the configuration", unknown.getMessage());

        IllegalStateException notAnnotated = assertThrows(IllegalStateException.class,
                () -> DiffMerger.mergeDiffs(new Object(), Set.of(new ConfigNewData<>("a", "x"))));
        assertTrue(notAnnotated.getMessage().endsWith("must be annotated with GenerateDiffFunction"));

        IllegalArgumentException unresolved = assertThrows(IllegalArgumentException.class,
                () -> DiffMerger.mergeDiffs(settings, Set.of(new ConfigNewData<>("defaultRepo", "missing"))));
        assertTrue(unresolved.getMessage().startsWith("Reference rules weren't found."));

        IllegalArgumentException twice = assertThrows(IllegalArgumentException.class,
                () -> DiffMerger.mergeDiffs(settings, Set.of(new ConfigNewData<>("port", "1"), new ConfigNewData<>("port", "2"))));
        assertTrue(twice.getMessage().startsWith("Number of diffs count for primitive must be 1"));

        assertThrows(IllegalArgumentException.class,
                () -> DiffMerger.mergeDiffs(settings, Set.of(new ConfigNewData<>("mode", "staging"))));
    }
}
