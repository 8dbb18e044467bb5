/*
 * Checks LayeredProperties. A lookup walks the named layers in order, and the first layer holding
 * the name wins. Layers can be appended, put first, inserted before a named layer, or removed, and
 * layer names must be unique. The second test captures the info logger to check the table that
 * logProperties prints for one layer.
 */
package org.jalrenor.common.environment;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LayeredPropertiesTest {

    /**
     * Wraps a fixed map in a MapProperties so it can serve as a layer.
     */
    private static MapProperties layer(Map<String, String> values) {
        MapProperties properties = new MapProperties();
        properties.addProperties(values);
        return properties;
    }

    @Test
    void eachNameComesFromTheFirstLayerThatHasIt() {
        LayeredProperties layered = new LayeredProperties();
        layered.addLayer("low", layer(Map.of("a", "low", "b", "low", "c", "low")));
        layered.insertLayerFirst("top", layer(Map.of("a", "top")));
        // The resulting order is top, middle, low, so a resolves from top, b from middle and c
        // from low.
        layered.insertLayerBefore("middle", layer(Map.of("a", "middle", "b", "middle")), "low");

        assertEquals("top", layered.getValue("a"));
        assertEquals("middle", layered.getValue("b"));
        assertEquals("low", layered.getValue("c"));
        // names is the union over all layers, with each name once.
        assertEquals(Set.of("a", "b", "c"), layered.names());

        // After the removal, a falls through to middle.
        layered.removeLayer("top");
        assertEquals("middle", layered.getValue("a"));
        assertNull(layered.getLayer("top"));
        assertEquals(2, layered.getLayersCount());

        assertEquals("Duplicate layer low", assertThrows(IllegalArgumentException.class,
                () -> layered.addLayer("low", new EmptyProperties())).getMessage());
        // The duplicate check applies to insertLayerFirst as well as addLayer.
        assertThrows(IllegalArgumentException.class, () -> layered.insertLayerFirst("middle", new EmptyProperties()));
        assertEquals("Unknown layer gone", assertThrows(IllegalArgumentException.class,
                () -> layered.insertLayerBefore("new", new EmptyProperties(), "gone")).getMessage());
    }

    @Test
    void logPropertiesWritesATableOfTheLayerWithOriginAndMaskedValues() {
        // Marking password as sensitive makes the table mask it.
        LayeredProperties layered = new LayeredProperties() {
            @Override
            protected Set<String> getSensitivePropertyNames() {
                return Set.of("password");
            }
        };
        layered.addLayer("OVERRIDE", layer(Map.of("name", "over")));
        layered.addLayer("DEFAULTS", layer(Map.of("name", "n", "password", "p")));
        // The table goes to this logger at INFO, so a ListAppender on it collects each table line
        // as one event.
        Logger logger = (Logger) LoggerFactory.getLogger("org.jalrenor.common.environment.info");
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        logger.setLevel(Level.INFO);
        try {
            layered.logProperties("Title", "DEFAULTS", true);
        } finally {
            logger.detachAppender(appender);
            // Detaching the appender and resetting the level in finally keeps the capture out of
            // other tests; a null level makes logback inherit the level again.
            logger.setLevel(null);
        }

        List<String> lines = appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        // The rows are the names of the DEFAULTS layer. Each value is taken from the whole stack,
        // so name shows over, and the origin column names the layer that supplied it. Every column
        // is padded to its widest entry, here 8 characters. That makes a row 2 + 8 + 3 + 8 + 3 + 8
        // + 2 = 34 wide, the length of the dash line.
        assertEquals(List.of(
                "----------------------------------",
                "| Title                          |",
                "| Property | Value    | Origin   |",
                "----------------------------------",
                "| name     | over     | OVERRIDE |",
                "| password | ******** | DEFAULTS |",
                "----------------------------------"), lines);
    }
}
