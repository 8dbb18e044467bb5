/*
 * Pins down the order in which BasicLogbackContext answers get. Data that was put comes first,
 * then a fetcher registered for the key, then each data retriever in the order added, until one
 * returns non-null. A fetcher that throws falls through to the retrievers. Dotted keys walk into
 * map and list values. With caching on, the first answer is kept, hit or miss, even after the data
 * changes. ContextMatchers is checked to keep its matchers in the order they were set.
 */
package org.jalrenor.common.logging.logback.filters.contextaware;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class BasicLogbackContextTest {

    @Test
    void resolvesDataThenFetchersThenRetrieversInOrder() {
        BasicLogbackContext context = new BasicLogbackContext(false);
        // The first retriever returns null for keys that don't start with r, which passes those
        // keys on to the second retriever.
        context.addDataRetriever(key -> key.startsWith("r") ? "first-" + key : null);
        context.addDataRetriever(key -> "second-" + key);
        context.setKeyValueFetcher("fetched", () -> "from-fetcher");
        context.setKeyValueFetcher("explicit", () -> "from-fetcher");
        context.setKeyValueFetcher("broken", () -> {
            throw new IllegalStateException("down");
        });
        context.put("explicit", "from-data");

        assertEquals("from-data", context.get("explicit"));
        assertEquals("from-fetcher", context.get("fetched"));
        assertEquals("second-broken", context.get("broken"));
        assertEquals("first-retrieved", context.get("retrieved"));
        assertEquals("second-other", context.get("other"));

        // Removing the data lets the fetcher for the same key answer again. clear drops the
        // fetchers as well, leaving only the retrievers.
        context.remove("explicit");
        assertEquals("from-fetcher", context.get("explicit"));
        context.clear();
        assertEquals("second-fetched", context.get("fetched"));
    }

    @Test
    void dottedKeyReadsInsideANonStringValue() {
        BasicLogbackContext context = new BasicLogbackContext(false);
        context.put("user", Map.of("name", "alice", "roles", List.of("admin")));
        context.put("plain", "text");

        assertEquals("alice", context.get("user.name"));
        assertEquals("admin", context.get("user.roles.0"));
        // A missing part under a map gives an empty string. A map value read whole gives null. A
        // dotted key on a plain string gives the string itself.
        assertEquals("", context.get("user.missing"));
        assertNull(context.get("user"));
        assertEquals("text", context.get("plain.sub"));
        assertNull(context.get("absent"));
    }

    @Test
    void cachesHitsAndMissesOnlyWhenCachingIsOn() {
        for (boolean useCache : new boolean[]{true, false}) {
            BasicLogbackContext context = new BasicLogbackContext(useCache);
            context.put("hit", "v1");
            context.put("miss", Map.of());
            assertEquals("v1", context.get("hit"));
            assertNull(context.get("miss"));

            context.put("hit", "v2");
            context.put("miss", "now");

            assertEquals(useCache ? "v1" : "v2", context.get("hit"));
            assertEquals(useCache ? null : "now", context.get("miss"));
        }
    }

    @Test
    void contextMatchersKeepTheirMatchersInOrder() {
        ContextMatchers matchers = new ContextMatchers();
        LoggerMatcher first = new LoggerMatcher();
        first.setName("com.a");
        LoggerMatcher second = new LoggerMatcher();
        second.setName("com.b");

        matchers.setContextMatcher(first);
        matchers.setContextMatcher(second);

        assertEquals(List.of(first, second), matchers.getContextMatchers());
    }
}
