/*
 * Derives the locations of system configuration files from a home or data directory setting in the
 * node properties, creating every path on the given FileSystem. The data directory is the named
 * data property when present, otherwise "var" under the home directory. "etc/" below it holds a
 * shared system.yaml and a per-service folder with its own system.yaml, the service name coming
 * from the subclass. The secrets path and the three optional classpath resources default to empty.
 */
package org.jalrenor.common.environment;

import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSystemConfigPathsProvider implements SystemConfigPathsProvider {

    private static final Logger log = LoggerFactory.getLogger(BaseSystemConfigPathsProvider.class);

    private final FileSystem fileSystem;
    private final String homeDirPropertyName;
    private final String dataDirPropertyName;

    protected BaseSystemConfigPathsProvider(FileSystem fileSystem, String homeDirPropertyName, String dataDirPropertyName) {
        this.fileSystem = fileSystem;
        this.homeDirPropertyName = homeDirPropertyName;
        this.dataDirPropertyName = dataDirPropertyName;

        log.debug("HomeDir var name: {}", homeDirPropertyName);
        log.debug("DataDir var name: {}", dataDirPropertyName);
        log.debug("FileSystem implementation: {}", fileSystem.getClass().getName());
    }

    /**
     * @param productName The name of the product, used to construct the home and data properties by appending the suffixes ".home" and ".data".
     */
    protected BaseSystemConfigPathsProvider(FileSystem fileSystem, String productName) {
        // With productName "app", the properties read are "app.home" and "app.data".
        this(fileSystem, productName + ".home", productName + ".data");
    }

    protected Path getProductDataDir(NodeProperties nodeProperties) {
        // The data property wins whenever it is present; with only app.home=/opt/app, the data
        // directory is /opt/app/var, the common file is /opt/app/var/etc/system.yaml, and a
        // service named "svc" reads /opt/app/var/etc/svc/system.yaml.
        if (nodeProperties.contains(dataDirPropertyName)) {
            return fileSystem.getPath(nodeProperties.getValue(dataDirPropertyName));
        }
        return fileSystem.getPath(nodeProperties.getValue(homeDirPropertyName), "var");
    }

    protected abstract String getServiceName(NodeProperties nodeProperties);

    @Override
    public Path getCommonSystem(NodeProperties nodeProperties) {
        return getEtc(nodeProperties).resolve("system.yaml");
    }

    protected Path getEtc(NodeProperties nodeProperties) {
        return getProductDataDir(nodeProperties).resolve("etc/");
    }

    @Override
    public Path getServiceSpecificSystem(NodeProperties nodeProperties) {
        return getEtc(nodeProperties).resolve(getServiceName(nodeProperties)).resolve("system.yaml");
    }

    @Override
    public Optional<Path> getSecretsPath(NodeProperties nodeProperties) {
        return Optional.empty();
    }

    @Override
    public Optional<String> getBuildPropertiesResourcePath() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getInternalDefaultsResourcePath() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getHiddenDefaultsResourcePath() {
        return Optional.empty();
    }

}
