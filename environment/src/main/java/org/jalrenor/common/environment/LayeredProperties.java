package org.jalrenor.common.environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LayeredProperties extends AbstractProperties {

    private static final Logger log = LoggerFactory.getLogger(LayeredProperties.class);
    private static final Logger configurationLogger = LoggerFactory.getLogger("org.jalrenor.common.environment.info");

    private static final String DUPLICATE_LAYER = "Duplicate layer ";

    /**
     * Keys match the entries of orderedLayerNames, which is why duplicates are rejected before
     * either structure changes.
     */
    private final Map<String, Properties> layers = new HashMap<>();

    /**
     * Precedence order with index 0 highest; getProperty and findLayer both scan it front to back.
     */
    private final List<String> orderedLayerNames = new ArrayList<>();

    public LayeredProperties() {
        this(null);
    }

    public LayeredProperties(Properties interpolatingProperties) {
        super(interpolatingProperties);
    }


    @Override
    protected Optional<String> getProperty(String name) {
        // Returns the raw value of the first layer that contains the name, or empty when none
        // does; with [override, defaults] both holding a key, the override value wins.
        return orderedLayerNames.stream()
                .map(layers::get)
                .filter(layer -> layer.contains(name))
                .findFirst()
                .map(layer -> layer.getRawValue(name));
    }

    /**
     * Appending gives the new layer the lowest precedence so far; a reused name throws before
     * anything changes.
     */
    public final void addLayer(String name, Properties layer) {
        if (layers.containsKey(name)) {
            throw new IllegalArgumentException(DUPLICATE_LAYER + name);
        }
        layers.put(name, layer);
        orderedLayerNames.add(name);
    }

    /**
     * Returns the properties used for the given named layer or null if not exists.
     *
     * @param name Layer name
     * @return The properties used for this layer
     */
    public Properties getLayer(String name) {
        return layers.get(name);
    }

    /**
     * @return number of properties layers.
     */
    public int getLayersCount() {
        return layers.size();
    }

    /**
     * An unknown name is ignored; both structures are updated so they stay in step.
     */
    public final void removeLayer(String name) {
        layers.remove(name);
        orderedLayerNames.remove(name);
    }

    public final void removeAllLayers() {
        layers.clear();
        orderedLayerNames.clear();
    }

    public final void insertLayerBefore(String name, Properties layer, String followingLayerName) {
        if (layers.containsKey(name)) {
            throw new IllegalArgumentException(DUPLICATE_LAYER + name);
        }
        if (!layers.containsKey(followingLayerName)) {
            throw new IllegalArgumentException("Unknown layer " + followingLayerName);
        }
        layers.put(name, layer);
        // Inserting at the following layer's index shifts that layer back by one, so the new layer
        // outranks it: [a, c] with b before c gives [a, b, c].
        orderedLayerNames.add(orderedLayerNames.indexOf(followingLayerName), name);
    }

    /**
     * Adds the properties and their name to the head of the layers stack.
     *
     * @param name Layer name
     * @param layer Properties to add
     */
    public final void insertLayerFirst(String name, Properties layer) {
        if (layers.containsKey(name)) {
            throw new IllegalArgumentException(DUPLICATE_LAYER + name);
        }
        layers.put(name, layer);
        orderedLayerNames.add(0, name);
    }

    @Override
    public Set<String> names() {
        // The TreeSet merges names found in several layers and returns them sorted; a new set is
        // built on every call.
        final Set<String> names = new TreeSet<>();
        layers.values().forEach(layer -> names.addAll(layer.names()));
        return names;
    }

    /**
     * sourceLayerName must name a registered layer. Info is used only when requested and enabled,
     * otherwise debug if enabled; when neither applies, no table is built.
     */
    protected void logProperties(String title, String sourceLayerName, boolean asInfo) {
        final Consumer<String> loggingMethod;

        if (asInfo && configurationLogger.isInfoEnabled()) {
            loggingMethod = configurationLogger::info;
        } else if (configurationLogger.isDebugEnabled()) {
            loggingMethod = configurationLogger::debug;
        } else {
            return;
        }

        final Queue<String> propertiesToBeLogged = layers
                .get(sourceLayerName)
                .names()
                .stream()
                .sorted()
                .collect(Collectors.toCollection(LinkedList::new));

        final PropertyNameValueSourceList propertyNameValueSources = new PropertyNameValueSourceList(title, propertiesToBeLogged.size());

        while (!propertiesToBeLogged.isEmpty()) {
            final String name = propertiesToBeLogged.poll();
            final String obfuscatedValue = getObfuscatedValue(name);
            // The origin is the winning layer under the same precedence as getProperty, so it may
            // differ from sourceLayerName.
            final String layer = findLayer(name);

            propertyNameValueSources.add(new PropertyNameValueSource(name, obfuscatedValue, layer));
        }

        propertyNameValueSources
                .toLines()
                .forEach(loggingMethod);
    }

    private String findLayer(String name) {
        for (String layer : orderedLayerNames) {
            if (layers.get(layer).contains(name)) {
                return layer;
            }
        }

        throw new IllegalArgumentException(String.format("Property %s cannot be found in any layer", name));
    }

    private static class PropertyNameValueSource {
        private final String name;
        private final String value;
        private final String sourceLayer;

        public PropertyNameValueSource(String name, String value, String sourceLayer) {
            this.name = name;
            // Newlines and tabs become two-character escapes so each property stays on one row and
            // column widths are measured on the printed text.
            this.value = escape(value);
            this.sourceLayer = sourceLayer;
        }

        private String escape(String value) {
            return value
                    .replace("\n", "\\n")
                    .replace("\t", "\\t");
        }
    }

    private static class PropertyNameValueSourceList {

        private static final String HEADER_PROPERTY = "Property";
        private static final String HEADER_VALUE = "Value";
        private static final String HEADER_ORIGIN = "Origin";

        private final String title;

        private final List<PropertyNameValueSource> items;

        /**
         * Widths start at the header lengths (8, 5, 6) so the headers always fit, and add grows
         * them to the longest entry.
         */
        private int maxNameSize;
        private int maxValueSize;
        private int maxLayerSize;

        public PropertyNameValueSourceList(String title, int size) {
            this.maxNameSize = HEADER_PROPERTY.length();
            this.maxValueSize = HEADER_VALUE.length();
            this.maxLayerSize = HEADER_ORIGIN.length();

            this.title = title;
            this.items = new ArrayList<>(size);
        }


        public void add(PropertyNameValueSource propertyNameValueSource) {
            items.add(propertyNameValueSource);
            maxNameSize = Math.max(maxNameSize, propertyNameValueSource.name.length());
            maxValueSize = Math.max(maxValueSize, propertyNameValueSource.value.length());
            maxLayerSize = Math.max(maxLayerSize, propertyNameValueSource.sourceLayer.length());
        }

        public List<String> toLines() {
            // The title column is the three widths plus 6 for the two inner ' | ' separators, so
            // the title row and the data rows both span the widths plus 10.
            final String tableTitleLineFormat = "| %-" + (maxNameSize + maxValueSize + maxLayerSize + 6) + "s |";
            final String tableDataLineFormat = "| %-" + maxNameSize + "s | %-" + maxValueSize + "s | %-" + maxLayerSize + "s |";

            final List<String> lines = new ArrayList<>(items.size() + 5);
            lines.add(getHorizontalSeparation());
            lines.add(String.format(tableTitleLineFormat, title));
            lines.add(String.format(tableDataLineFormat, HEADER_PROPERTY, HEADER_VALUE, HEADER_ORIGIN));
            lines.add(getHorizontalSeparation());

            for(PropertyNameValueSource property : items) {
                lines.add(String.format(tableDataLineFormat, property.name, property.value, property.sourceLayer));
            }

            lines.add(getHorizontalSeparation());
            return lines;
        }

        private String getHorizontalSeparation() {
            // Widths plus 10 covers the outer '| ' and ' |' and the two inner ' | '; with only
            // headers, 8+5+6+10 gives 29 dashes.
            return String.join("", Collections.nCopies(maxNameSize + maxValueSize + maxLayerSize + 10, "-"));
        }
    }
}
