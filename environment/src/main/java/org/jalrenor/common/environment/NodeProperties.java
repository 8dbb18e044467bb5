/*
 * Declares a property set built from named layers, ranging from build data and secrets through
 * files to several default tiers, with reloading, exposed-name listing and logging.
 */
package org.jalrenor.common.environment;

import java.util.Set;

public interface NodeProperties extends Properties {
    Properties getBuildPropertiesLayer();

    Properties getSecretsLayer();

    Properties getSystemLayer();

    Properties getEnvironmentLayer();

    Properties getFileCommonLayer();

    Properties getFileMicroServiceLayer();

    Properties getExposedDefaultsLayer();

    Properties getInternalDefaultsLayer();

    Properties getHiddenDefaultsLayer();

    void reload();
    Set<String> getExposedPropertyNames();
    void logProperties();
}
