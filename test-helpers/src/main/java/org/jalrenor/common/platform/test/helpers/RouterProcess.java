/*
 * Launches an external router executable as a child process for tests, and stops it again. The
 * constructor copies a RouterProcessConfig into final fields, turns any port given as 0 into a
 * free TCP port, and fills a blank node id with the current time in milliseconds. start() writes
 * the join key (and the master key, if set) under the router home's var folder, builds environment
 * variables from the fields, and starts the executable with its output sent to this JVM's console.
 * stop() kills the child only after start() has stored it, and the URL and port getters already
 * report the resolved ports before start().
 */
package org.jalrenor.common.platform.test.helpers;

import com.jalrenor.sysconf.SysConfigConstants;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.StartedProcess;

@Slf4j
public class RouterProcess {

    /**
     * Both intervals may be null, and start() exports them only when they are positive.
     */
    private final Integer localHealthCheckInterval;
    private final Integer topologyExternalRefreshInterval;
    private final int internalPort;
    private final int externalPort;
    private final int grpcPort;
    private final String routerHome;
    private final String tempDir;
    private final String topologyUrl;
    private final String accessUrl;
    private final int traefikApiPort;
    private final String executablePath;
    private final String joinKey;
    private final String logLevel;
    private final String masterKey;
    private final String nodeId;
    /**
     * Stays null until start() runs, which is why stop() checks it.
     */
    private StartedProcess process;
    /**
     * Applied last in start(), so its entries override any variable built from the other fields.
     */
    private final Map<String, String> additionalEnv;

    @Builder
    @Data
    public static class RouterProcessConfig {
        private int internalPort;
        private int externalPort;
        private int grpcPort;
        private int traefikApiPort;
        private String home;
        private String accessUrl;
        private String topologyUrl;
        @NonNull
        private String joinKey;
        private String masterKey;
        @NonNull
        private String executablePath;
        private String nodeId;
        private String tempDir;
        private Integer localHealthCheckInterval;
        private Integer topologyExternalRefreshInterval;
        private String logLevel;
        private Map<String, String> additionalEnv;
    }

    /**
     * Ports are resolved once here, so the environment and the getters agree: 8046 stays 8046,
     * while 0 becomes whatever free port TestSocketUtils finds.
     */
    public RouterProcess(RouterProcessConfig routerProcessConfig) {
        this.internalPort = ProcessUtils.resolvePort(routerProcessConfig.getInternalPort());
        this.externalPort = ProcessUtils.resolvePort(routerProcessConfig.getExternalPort());
        this.grpcPort = ProcessUtils.resolvePort(routerProcessConfig.getGrpcPort());
        this.routerHome = routerProcessConfig.getHome();
        this.accessUrl = routerProcessConfig.getAccessUrl();
        this.topologyUrl = routerProcessConfig.getTopologyUrl();
        this.traefikApiPort = ProcessUtils.resolvePort(routerProcessConfig.getTraefikApiPort());
        this.executablePath = routerProcessConfig.getExecutablePath();
        this.joinKey = routerProcessConfig.joinKey;
        this.masterKey = routerProcessConfig.masterKey;
        this.tempDir = routerProcessConfig.tempDir;
        this.nodeId = getNodeId(routerProcessConfig);
        this.localHealthCheckInterval = routerProcessConfig.getLocalHealthCheckInterval();
        this.topologyExternalRefreshInterval = routerProcessConfig.getTopologyExternalRefreshInterval();
        this.logLevel = routerProcessConfig.getLogLevel();
        this.additionalEnv = routerProcessConfig.getAdditionalEnv();
    }

    public void start() throws IOException {
        log.info("Starting external router process.");
        log.info("Router home path: {}", routerHome);
        File varFolder = new File(routerHome, "var");

        // Because the helper appends etc/security, the key ends up at
        // {home}/var/etc/security/join.key, and a write failure throws a RuntimeException that
        // aborts start().
        ProcessUtils.writeTestJoinKeyToFile(varFolder, joinKey);
        if (masterKey != null) {
            ProcessUtils.writeTestMasterKeyToFile(varFolder, masterKey);
        }

        File logs = new File(varFolder, "log/router");
        // mkdirs() also returns false when the folder already exists, so reusing a home only logs
        // this warning and startup continues.
        boolean logDirCreated = logs.mkdirs();
        if (!logDirCreated) {
            log.warn("Failed to create router log folder");
        }

        // Map.of is immutable and rejects null values, so it is copied into a HashMap for the
        // later puts, and a null routerHome would throw here. accessUrl goes through
        // String.valueOf, so a null accessUrl is passed as the text "null".
        Map<String, String> env = new HashMap<>(Map.of(
                "JF_ROUTER_ENTRYPOINTS_INTERNALPORT", String.valueOf(internalPort),
                "JF_ROUTER_ENTRYPOINTS_EXTERNALPORT", String.valueOf(externalPort),
                "JF_ROUTER_ENTRYPOINTS_TRAEFIKAPIPORT", String.valueOf(traefikApiPort),
                "JF_ROUTER_ENTRYPOINTS_GRPCPORT", String.valueOf(grpcPort),
                "JF_ROUTER_SERVICEREGISTRY_URL", String.valueOf(accessUrl),
                "JF_ROUTER_SERVICEREGISTRY_ACCESSURL", String.valueOf(accessUrl),
                SysConfigConstants.ENV_JF_PRODUCT_HOME, routerHome,
                SysConfigConstants.ENV_NODE_ID, nodeId));
        // For example, 500 is exported as "500ms", while null, 0 or a negative value leaves the
        // variable unset.
        Optional.ofNullable(localHealthCheckInterval)
                .filter(n -> n > 0)
                .ifPresent(n -> env.put("JF_ROUTER_TOPOLOGY_LOCAL_HEALTHCHECK_INTERVAL", n + "ms"));
        Optional.ofNullable(topologyExternalRefreshInterval)
                .filter(n -> n > 0)
                .ifPresent(n -> env.put("JF_ROUTER_TOPOLOGY_EXTERNAL_REFRESH_INTERVAL", n + "ms"));
        // A blank log level or topology URL is omitted rather than exported empty.
        if (!StringUtils.isBlank(logLevel)) {
            env.put("JF_ROUTER_LOGGING_APPLICATION_LEVEL", logLevel);
        }
        if (!StringUtils.isBlank(topologyUrl)) {
            env.put("JF_ROUTER_SERVICEREGISTRY_TOPOLOGYURL", topologyUrl);
        }
        if (additionalEnv != null) {
            env.putAll(additionalEnv);
        }
        ProcessExecutor processExecutor = new ProcessExecutor().command(executablePath);
        // TMPDIR is added to the executor before the main environment map is applied.
        handleTempDirIfNeeded(processExecutor);
        processExecutor.environment(env);
        log.info(processExecutor.getCommand().toString());
        // destroyOnExit kills the child if this JVM shuts down, and start() returns without
        // waiting for the router to be ready.
        process = processExecutor
                .redirectOutput(System.out)
                .redirectError(System.err)
                .destroyOnExit()
                .start();
        log.info("***********************************************");
        env.forEach((k, v) -> log.info("\t{}: {}", k, v));
        log.info("\tRouter Server process started");
        log.info("***********************************************");
    }

    private String getNodeId(RouterProcessConfig routerProcessConfig) {
        // An id made only of whitespace counts as missing, and the fallback is the current epoch
        // milliseconds as a string.
        if (routerProcessConfig.getNodeId() != null && routerProcessConfig.getNodeId().trim().length() != 0) {
            return routerProcessConfig.getNodeId();
        }
        return String.valueOf(System.currentTimeMillis());
    }

    private void handleTempDirIfNeeded(ProcessExecutor processExecutor) {
        if (tempDir != null && tempDir.length() != 0) {
            log.info("Setting router temp dir {}", tempDir);
            File temp = new File(tempDir);
            // If the directory cannot be created, this only logs an error and TMPDIR is still
            // passed to the router.
            if (!temp.exists() && !temp.mkdirs()) {
                log.error("Failed to create temp dir: {}", tempDir);
            }
            processExecutor.environment("TMPDIR", tempDir);
        }
    }

    public void stop() {
        // Calling stop() before start() or after the process has exited does nothing, and
        // destroyForcibly() does not wait for the exit.
        if (process != null && process.getProcess().isAlive()) {
            process.getProcess().destroyForcibly();
        }
    }

    public String getRouterUrl() {
        // Builds the URL from the resolved internal port, ending with a slash.
        return "http://localhost:" + internalPort + "/";
    }

    public int getTraefikApiPort() {
        return traefikApiPort;
    }

    public String getTraefikApiUrl() {
        return "http://localhost:" + traefikApiPort + "/";
    }

    public int getGrpcPort() {
        return grpcPort;
    }

}
