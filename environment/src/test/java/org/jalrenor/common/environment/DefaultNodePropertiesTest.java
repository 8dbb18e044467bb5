/*
 * Checks how DefaultNodeProperties stacks its sources for the product "nodetest" and the service
 * "svc". The sources are common and service system.yaml files, system properties, environment
 * variables, a secrets file and three default resources. TestPathsProvider names those resources
 * and an optional secrets file, and writeSystemYaml lays out the files under a data directory. The
 * nodetest.home and nodetest.data properties pick that directory. The tests also cover reloading
 * edited files, masking of sensitive values, exposed names and where config paths point.
 */
package org.jalrenor.common.environment;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultNodePropertiesTest {

    @TempDir
    Path home;

    /**
     * A service "svc" of the product "nodetest", with its defaults among the test resources.
     */
    static class TestPathsProvider extends BaseSystemConfigPathsProvider {
        /**
         * Null means no secrets file, and getSecretsPath then returns an empty Optional.
         */
        private final Path secrets;

        TestPathsProvider(Path secrets) {
            // The product name "nodetest" is what makes nodetest.home and nodetest.data the
            // properties that place the files.
            super(FileSystems.getDefault(), "nodetest");
            this.secrets = secrets;
        }

        @Override
        protected String getServiceName(NodeProperties nodeProperties) {
            return "svc";
        }

        @Override
        public String getExposedDefaultsResourcePath() {
            return "/nodetest/defaults.yaml";
        }

        @Override
        public Optional<String> getInternalDefaultsResourcePath() {
            return Optional.of("/nodetest/internal.yaml");
        }

        @Override
        public Optional<String> getHiddenDefaultsResourcePath() {
            return Optional.of("/nodetest/hidden.yaml");
        }

        @Override
        public Optional<Path> getSecretsPath(NodeProperties nodeProperties) {
            return Optional.ofNullable(secrets);
        }
    }

    /**
     * A null service writes dataDir/etc/system.yaml; otherwise the file goes to
     * dataDir/etc/<service>/system.yaml. For example, (home/var, "svc") gives
     * home/var/etc/svc/system.yaml. Missing folders are created, and the path is returned so a
     * caller can rewrite the file later.
     */
    static Path writeSystemYaml(Path dataDir, String service, String content) throws Exception {
        Path etc = Files.createDirectories(service == null ? dataDir.resolve("etc") : dataDir.resolve("etc").resolve(service));
        return Files.writeString(etc.resolve("system.yaml"), content);
    }

    @AfterEach
    void clearSystemProperties() {
        System.clearProperty("nodetest.home");
        System.clearProperty("nodetest.data");
        // shared.c is set by the layering test and would otherwise override file values in later
        // tests.
        System.clearProperty("shared.c");
    }

    @Test
    void layersFilesEnvironmentSystemSecretsAndDefaults() throws Exception {
        System.setProperty("nodetest.home", home.toString());
        System.setProperty("shared.c", "system");
        Path common = writeSystemYaml(home.resolve("var"), null, "shared:\n  a: common\n  b: common\n  c: common\n"
                + "  host: h\n  security:\n    masterKey: 00112233445566778899aabbccddeeff\n"
                + "environment:\n  test:\n    value: file\n");
        writeSystemYaml(home.resolve("var"), "svc", "shared:\n  b: service\n");
        Path secrets = Files.writeString(home.resolve("secrets.properties"), "shared.g=secret\n");

        DefaultNodeProperties properties = new DefaultNodeProperties(new TestPathsProvider(secrets));

        // Expected origins: a comes only from the common file, and b is overridden by the service
        // file. c is overridden by a system property, and the environment variable beats the
        // file's environment.test.value. g comes from the secrets file, and d and url come from
        // the exposed defaults, with url built from the host written here. e comes from the
        // internal defaults and f from the hidden ones.
        assertEquals("common", properties.getValue("shared.a"));
        assertEquals("service", properties.getValue("shared.b"));
        assertEquals("system", properties.getValue("shared.c"));
        assertEquals("from-env", properties.getValue("environment.test.value"));
        assertEquals("secret", properties.getValue("shared.g"));
        assertEquals("exposed", properties.getValue("shared.d"));
        assertEquals("http://h/", properties.getValue("shared.url"));
        assertEquals("internal", properties.getValue("shared.e"));
        assertEquals("hidden", properties.getValue("shared.f"));
        // shared.a counts as exposed even though its value comes from the common file, while b, c,
        // e and f do not.
        assertEquals(Set.of("shared.a", "shared.d", "shared.url"), properties.getExposedPropertyNames());
        assertTrue(properties.isSensitive("shared.security.masterKey"));
        assertEquals("********", properties.getObfuscatedValue("shared.security.masterKey"));

        // The rewrite drops b, c and the master key; after reload the new value of a is read from
        // disk.
        Files.writeString(common, "shared:\n  a: edited\n  host: h\n");
        properties.reload();
        assertEquals("edited", properties.getValue("shared.a"));
        // A fresh instance shows that the DEFAULTS layer keeps its own shared.a beneath the file
        // value.
        assertEquals("default-a", new DefaultNodeProperties(new TestPathsProvider(null)).getLayer("DEFAULTS").getValue("shared.a"));
        // This only checks that logging the table runs without error.
        properties.logProperties();
    }

    @Test
    void configPathsComeFromTheDataDirOrTheHome() throws Exception {
        System.setProperty("nodetest.home", home.toString());
        TestPathsProvider provider = new TestPathsProvider(null);
        DefaultNodeProperties fromHome = new DefaultNodeProperties(provider);
        // Without nodetest.data, the files sit under <home>/var/etc.
        assertEquals(home.resolve("var/etc/system.yaml"), provider.getCommonSystem(fromHome));
        assertEquals(home.resolve("var/etc/svc/system.yaml"), provider.getServiceSpecificSystem(fromHome));

        Path data = home.resolve("data");
        // When nodetest.data is set, it replaces <home>/var as the directory that holds etc.
        System.setProperty("nodetest.data", data.toString());
        writeSystemYaml(data, null, "shared:\n  a: from-data\n");
        DefaultNodeProperties fromData = new DefaultNodeProperties(provider);
        assertEquals(data.resolve("etc/system.yaml"), provider.getCommonSystem(fromData));
        assertEquals("from-data", fromData.getValue("shared.a"));
    }
}
