/*
 * Checks the property sources and the ${name} interpolation they share. It covers references in
 * MapProperties, system and environment lookups, YAML and Java properties files, and classpath
 * resources. It also covers references resolved through a LayeredProperties, and the masking and
 * reference rules for sensitive names. Each test builds its own sources, and the one system
 * property it sets is cleared again.
 */
package org.jalrenor.common.environment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.jalrenor.common.environment.formats.Format;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PropertiesTest {

    @TempDir
    Path dir;

    /**
     * Sensitive names for the masking test, one plain and one dotted.
     */
    static class SensitiveMapProperties extends MapProperties {
        @Override
        protected Set<String> getSensitivePropertyNames() {
            return Set.of("password", "dsn.secret");
        }
    }

    @Test
    void interpolatesReferencesRepeatedAndNestedAndDetectsRealCycles() {
        // In this reference graph, x and z refer to b more than once, and b refers to c. a and d
        // refer to each other, and m refers to a name that is not defined.
        MapProperties properties = new MapProperties();
        properties.addProperty("c", "1");
        properties.addProperty("b", "${c}");
        properties.addProperty("x", "${b}-${b}");
        properties.addProperty("z", "${b}-${c}-${b}");
        properties.addProperty("a", "${d}");
        properties.addProperty("d", "${a}");
        properties.addProperty("m", "${missing}");

        // Referring to b twice, or to b around c, is not a cycle; only a chain that returns to its
        // start, a -> d -> a, counts as one.
        assertEquals("1-1", properties.getValue("x"));
        assertEquals("1-1-1", properties.getValue("z"));
        // getRawValue returns the stored text without resolving references.
        assertEquals("${b}-${b}", properties.getRawValue("x"));
        assertEquals("Cycle detected in property a: d -> a",
                assertThrows(CyclicPropertyException.class, () -> properties.getValue("a")).getMessage());
        assertEquals("Missing property: missing",
                assertThrows(MissingPropertyException.class, () -> properties.getValue("m")).getMessage());
        // An unknown name fails in getRawValue too, rather than giving null.
        assertThrows(MissingPropertyException.class, () -> properties.getRawValue("nope"));
    }

    @Test
    void systemAndEnvironmentSourcesAreReadLive() {
        System.setProperty("properties.test.value", "sys");
        try {
            assertEquals("sys", new SystemProperties().getValue("properties.test.value"));
        } finally {
            System.clearProperty("properties.test.value");
        }
        // After the clear, a fresh SystemProperties no longer reports the name.
        assertFalse(new SystemProperties().contains("properties.test.value"));
        // set by the build: ENVIRONMENT_TEST_VALUE=from-env
        assertEquals("from-env", new EnvironmentProperties().getValue("environment.test.value"));
    }

    @Test
    void fileSourcesReadYamlAndJavaPropertiesAndReload() throws Exception {
        Path yaml = Files.writeString(dir.resolve("system.yaml"), "server:\n  host: h\n  ports: [80, 443]\n");
        // With the first flag true, a missing file throws, as the missing.yaml checks below show.
        // Nested YAML keys flatten to dotted names.
        FileProperties yamlProperties = new FileProperties(yaml, true, false, Format.yaml());
        assertEquals("h", yamlProperties.getValue("server.host"));
        // List items are reached by index, so ports.1 gives 443, while names reports only
        // server.ports itself.
        assertEquals("443", yamlProperties.getValue("server.ports.1"));
        assertEquals(Set.of("server.host", "server.ports"), yamlProperties.names());

        Files.writeString(yaml, "server:\n  host: h2\n");
        // reload rereads the file, so the new host shows without building a new instance.
        yamlProperties.reload();
        assertEquals("h2", yamlProperties.getValue("server.host"));

        Path javaProperties = Files.writeString(dir.resolve("secrets.properties"), "db.password=p\nurl=${db.password}@h\n");
        // References inside a properties file resolve against the file's own names, so url becomes
        // p@h.
        assertEquals("p@h", new FileProperties(javaProperties, true, true, Format.properties()).getValue("url"));

        Path missing = dir.resolve("missing.yaml");
        assertThrows(UnreadablePropertiesFileException.class, () -> new FileProperties(missing, true, false, Format.yaml()));
        // With the first flag false, a missing file gives an empty source.
        assertTrue(new FileProperties(missing, false, false, Format.yaml()).names().isEmpty());
        // A missing classpath resource also gives an empty source rather than an error.
        assertTrue(new ResourceProperties("/no/such/resource.yaml", Format.yaml(), null).names().isEmpty());
        assertEquals("exposed", new ResourceProperties("/nodetest/defaults.yaml", Format.yaml(), null).getValue("shared.d"));
    }

    @Test
    void referencesResolveAcrossTheLayersOfTheInterpolatingProperties() {
        LayeredProperties layered = new LayeredProperties();
        // Passing layered as the source for references makes first resolve ${host} and ${port}
        // through all layers, which finds them in second.
        MapProperties first = new MapProperties(layered);
        first.addProperty("url", "http://${host}:${port}/");
        MapProperties second = new MapProperties(layered);
        second.addProperty("host", "h");
        second.addProperty("port", "80");
        layered.addLayer("first", first);
        layered.addLayer("second", second);

        assertEquals("http://h:80/", layered.getValue("url"));
        // Reading through first alone still resolves, because its references go to layered.
        assertEquals("http://h:80/", first.getValue("url"));
    }

    @Test
    void sensitiveValuesAreMaskedAndKeptOutOfRegularOnes() {
        SensitiveMapProperties properties = new SensitiveMapProperties();
        properties.addProperty("password", "p");
        properties.addProperty("dsn", "user:${password}");
        properties.addProperty("dsn.secret", "user:${password}");
        properties.addProperty("user", "u");

        // A regular name may not pull in a sensitive value, so dsn fails while dsn.secret, itself
        // sensitive, may.
        assertEquals("Regular property dsn referring sensitive property password",
                assertThrows(SensitivePropertyInterpolationException.class, () -> properties.getValue("dsn")).getMessage());
        assertEquals("user:p", properties.getValue("dsn.secret"));
        assertEquals("p", properties.getValue("password"));
        // Only sensitive names are masked, as eight asterisks; user keeps its value.
        assertEquals("********", properties.getObfuscatedValue("password"));
        assertEquals("u", properties.getObfuscatedValue("user"));

        java.util.Properties masked = properties.asNativeProperties(Set.of("password", "user", "dsn.secret"), true, true);
        assertEquals("********", masked.get("password"));
        assertEquals("u", masked.get("user"));
        // With both flags false, dsn comes back as raw text, and no error arises because the
        // reference is not resolved.
        assertEquals("user:${password}", properties.asNativeProperties(Set.of("dsn"), false, false).get("dsn"));
    }
}
