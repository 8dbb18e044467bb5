/*
 * Runs the library end to end. It creates a temporary home holding var/etc/system.yaml, points
 * example.home at it and reads values through DefaultNodeProperties, then logs one request entry.
 * Finally it copies a ServerConfig, applies a map of changes to the copy and prints what differs
 * between the original and the copy.
 */
package org.jalrenor.example;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffResult;
import org.jalrenor.common.DiffMerger;
import org.jalrenor.common.MapToDiffConverter;
import org.jalrenor.common.audit.request.HttpRequestLogEntry;
import org.jalrenor.common.audit.request.RequestLogger;
import org.jalrenor.common.environment.BaseSystemConfigPathsProvider;
import org.jalrenor.common.environment.DefaultNodeProperties;
import org.jalrenor.common.environment.NodeProperties;

/**
 * Reads node settings from a system.yaml, writes one request log line, and merges a map of changes
 * into a settings object, printing the diff.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Path home = Files.createTempDirectory("example-home");
        Path etc = Files.createDirectories(home.resolve("var").resolve("etc"));
        Files.writeString(etc.resolve("system.yaml"), "server:\n  host: first.example\n  port: 8081\n");
        // This must be set before DefaultNodeProperties is built, since ExamplePathsProvider finds
        // var/etc/system.yaml under this directory.
        System.setProperty("example.home", home.toString());

        NodeProperties properties = new DefaultNodeProperties(new ExamplePathsProvider());
        System.out.println("server.host = " + properties.getValue("server.host"));
        System.out.println("server.port = " + properties.getValue("server.port"));
        // server.url is not in the written file, so another layer, such as the defaults, has to
        // supply it.
        System.out.println("server.url = " + properties.getValue("server.url"));

        HttpRequestLogEntry entry = new HttpRequestLogEntry().start()
                .method("GET").scheme("http").path("/api/servers").status(200).responseContentLength(42L);
        // stop is called on the entry before the entry is passed to the logger.
        RequestLogger.log(entry.stop());

        // before and after start out equal, so the printed diff shows only what the merge changed.
        ServerConfig before = new ServerConfig();
        before.setHost(properties.getValue("server.host"));
        before.setPort(Integer.valueOf(properties.getValue("server.port")));
        ServerConfig after = new ServerConfig();
        after.setHost(before.getHost());
        after.setPort(before.getPort());
        // The change map is keyed by field name, and its values are strings even for the Integer
        // port.
        DiffMerger.mergeDiffs(after, MapToDiffConverter.mapToListOfChanges(Map.of("host", "second.example", "port", "9090")));

        // Each Diff carries the field name, its value in before (left) and its value in after
        // (right), for example host: first.example -> second.example.
        DiffResult diff = new DiffFunctionsImpl().diffFor(ServerConfig.class, before, after);
        for (Diff<?> change : diff.getDiffs()) {
            System.out.println("diff " + change.getFieldName() + ": " + change.getLeft() + " -> " + change.getRight());
        }
    }

    /**
     * Settings live under the "example.home" system property; defaults come from example-defaults.yaml.
     */
    static class ExamplePathsProvider extends BaseSystemConfigPathsProvider {

        ExamplePathsProvider() {
            // "example" is the product name, which makes example.home the property that sets the
            // home.
            super(FileSystems.getDefault(), "example");
        }

        @Override
        protected String getServiceName(NodeProperties nodeProperties) {
            return "example";
        }

        @Override
        public String getExposedDefaultsResourcePath() {
            return "/example-defaults.yaml";
        }
    }
}
