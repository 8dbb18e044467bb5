/*
 * Starts a stub router executable through RouterProcess and checks the environment it is given by
 * reading the lines it prints. The test captures System.out, so it relies on RouterProcess
 * forwarding the child's output there. It also checks the key files and folders written under the
 * home, the ports resolved from 0, and that blank or zero settings are left out of the
 * environment.
 */
package org.jalrenor.common.platform.test.helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.jalrenor.common.platform.test.helpers.RouterProcess.RouterProcessConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RouterProcessTest {

    /**
     * Resolved against the JVM's working directory, so the tests only find the router when run
     * from a folder whose sibling stubs folder holds it.
     */
    private static final String ROUTER = new File("../stubs/router").getAbsolutePath();

    @TempDir
    Path dir;

    /**
     * Polls for up to 100 × 50 ms = 5 s until the node-id line appears, then waits 100 ms more for
     * later lines. The finally block puts System.out back and stops the router even if start or a
     * sleep throws.
     */
    private String startAndReadOutput(RouterProcess router) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            router.start();
            for (int i = 0; i < 100 && !out.toString(StandardCharsets.UTF_8).contains("JF_SHARED_NODE_ID="); i++) {
                Thread.sleep(50);
            }
            Thread.sleep(100);
        } finally {
            System.setOut(original);
            router.stop();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void startsTheRouterWithItsSettingsAndStopsIt() throws Exception {
        Path home = dir.resolve("home");
        Path temp = dir.resolve("tmp");
        // Internal and Traefik API ports of 0 should become real ports. The node id " " is blank
        // and should become a numeric id. A refresh interval of 0 should be left out.
        RouterProcess router = new RouterProcess(RouterProcessConfig.builder()
                .executablePath(ROUTER).home(home.toString()).joinKey("join-1").masterKey("master-1")
                .internalPort(0).externalPort(8046).grpcPort(8047).traefikApiPort(0)
                .accessUrl("http://localhost:8082").topologyUrl("http://localhost:8082/topology").nodeId(" ")
                .localHealthCheckInterval(500).topologyExternalRefreshInterval(0).logLevel("debug")
                .tempDir(temp.toString()).additionalEnv(Map.of("JF_ROUTER_LOGGING_APPLICATION_LEVEL", "trace", "JF_EXTRA", "x"))
                .build());

        String output = startAndReadOutput(router);
        // Allows up to 5 s for the child to exit after stop returns. The assertion below counts
        // any live child of this JVM, not only the router.
        for (int i = 0; i < 100 && ProcessHandle.current().children().anyMatch(ProcessHandle::isAlive); i++) {
            Thread.sleep(50);
        }
        assertFalse(ProcessHandle.current().children().anyMatch(ProcessHandle::isAlive));

        // RouterProcess writes the keys under home/var/etc/security, one level deeper than
        // ProcessUtils writes them under the home it is given.
        assertEquals("join-1", Files.readString(home.resolve("var/etc/security/join.key")));
        assertEquals("master-1", Files.readString(home.resolve("var/etc/security/master.key")));
        assertTrue(Files.isDirectory(home.resolve("var/log/router")));
        assertTrue(Files.isDirectory(temp));
        int internalPort = Integer.parseInt(router.getRouterUrl().replaceAll("\\D", ""));
        assertNotEquals(0, internalPort);
        assertNotEquals(0, router.getTraefikApiPort());
        assertEquals("http://localhost:" + router.getTraefikApiPort() + "/", router.getTraefikApiUrl());
        assertEquals(8047, router.getGrpcPort());
        // The accessUrl value fills both ACCESSURL and URL. The interval 500 gets an "ms" suffix.
        // The additionalEnv entry wins over logLevel "debug", so the log level line reads trace.
        for (String line : new String[]{
                "JF_ROUTER_ENTRYPOINTS_INTERNALPORT=" + internalPort,
                "JF_ROUTER_ENTRYPOINTS_EXTERNALPORT=8046",
                "JF_ROUTER_ENTRYPOINTS_GRPCPORT=8047",
                "JF_ROUTER_ENTRYPOINTS_TRAEFIKAPIPORT=" + router.getTraefikApiPort(),
                "JF_ROUTER_SERVICEREGISTRY_URL=http://localhost:8082",
                "JF_ROUTER_SERVICEREGISTRY_ACCESSURL=http://localhost:8082",
                "JF_ROUTER_SERVICEREGISTRY_TOPOLOGYURL=http://localhost:8082/topology",
                "JF_PRODUCT_HOME=" + home,
                "JF_ROUTER_TOPOLOGY_LOCAL_HEALTHCHECK_INTERVAL=500ms",
                "JF_ROUTER_LOGGING_APPLICATION_LEVEL=trace",
                "JF_EXTRA=x",
                "TMPDIR=" + temp}) {
            // The trailing newline stops a value from matching as a prefix of a longer one, for
            // example 8046 inside 80460.
            assertTrue(output.contains(line + "\n"), line + " in " + output);
        }
        // A blank node id is replaced by an id made only of digits.
        assertTrue(output.matches("(?s).*JF_SHARED_NODE_ID=\\d+\n.*"), output);
        assertFalse(output.contains("JF_ROUTER_TOPOLOGY_EXTERNAL_REFRESH_INTERVAL"));
    }

    @Test
    void blankLogLevelAndTopologyAreNotPassedAndStopBeforeStartDoesNothing() throws Exception {
        // No master key, topology URL or temp dir is set, and the log level is blank.
        RouterProcess router = new RouterProcess(RouterProcessConfig.builder().executablePath(ROUTER)
                .home(dir.toString()).joinKey("j").nodeId("node-1").logLevel(" ").build());
        // Stopping before start must not throw.
        router.stop();

        String output = startAndReadOutput(router);

        assertTrue(output.contains("JF_SHARED_NODE_ID=node-1\n"), output);
        assertFalse(output.contains("JF_ROUTER_LOGGING_APPLICATION_LEVEL"));
        assertFalse(output.contains("JF_ROUTER_SERVICEREGISTRY_TOPOLOGYURL"));
        assertFalse(output.contains("TMPDIR="));
        // With no master key given, no master.key file is written.
        assertFalse(Files.exists(dir.resolve("var/etc/security/master.key")));
    }
}
