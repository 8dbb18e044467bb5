package org.jalrenor.common.environment;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Supplies configuration locations. Optional results may be absent, but the exposed defaults path
 * is always expected.
 */
public interface SystemConfigPathsProvider {
    Path getCommonSystem(NodeProperties properties);

    Path getServiceSpecificSystem(NodeProperties properties);

    Optional<Path> getSecretsPath(NodeProperties properties);

    /** Resource path of build.properties **/
    Optional<String> getBuildPropertiesResourcePath();

    /** Resource path of exposed defaults **/
    String getExposedDefaultsResourcePath();

    /** Resource path of internal defaults **/
    Optional<String> getInternalDefaultsResourcePath();

    /** Resource path of hidden defaults **/
    Optional<String> getHiddenDefaultsResourcePath();
}
