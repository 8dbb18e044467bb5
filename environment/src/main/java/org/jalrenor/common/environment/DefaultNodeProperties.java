/*
 * Builds a node's configuration as a list of named layers: build info, secrets, Java system
 * properties, environment variables, a shared and a service-specific system.yaml, and three
 * classpath default sets. Their locations come from the injected SystemConfigPathsProvider. Each
 * layer gets this object as its interpolating properties, so a ${name} in any layer resolves
 * against the combined view. Layers are created one after another in the constructor, and each
 * file or resource layer reads its source when created, so later locations can be computed from
 * values already available. Sensitive names come from a classpath list, and reload rereads only
 * the two system.yaml layers.
 */
package org.jalrenor.common.environment;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

import org.jalrenor.common.environment.formats.Format;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the rules that assemble properties from multiple layers.
 *
 */
public class DefaultNodeProperties extends LayeredProperties implements NodeProperties {

    private static final Logger log = LoggerFactory.getLogger(DefaultNodeProperties.class);

    protected static final String NODE_SENSITIVE_PROPERTIES =      "org/jalrenor/common/environment/node-sensitive-properties";

    protected static final String BUILD_PROPERTIES_LAYER_NAME = "BUILD";
    protected static final String SECRET_OVERRIDE_PROPERTIES_LAYER_NAME = "SECRETS";
    protected static final String SYSTEM_OVERRIDE_PROPERTIES_LAYER_NAME = "SYSTEM";
    protected static final String ENVIRONMENT_OVERRIDE_PROPERTIES_LAYER_NAME = "ENVIRONMENT";
    protected static final String FILE_OVERRIDE_COMMON_PROPERTIES_LAYER_NAME = "FILE-COMMON";
    protected static final String FILE_OVERRIDE_SERVICE_PROPERTIES_LAYER_NAME = "FILE-MICROSERVICE";
    protected static final String EXPOSED_COMMON_PROPERTIES_LAYER_NAME = "DEFAULTS";
    protected static final String INTERNAL_PROPERTIES_LAYER_NAME = "DEFAULTS-INTERNAL";
    protected static final String HIDDEN_PROPERTIES_LAYER_NAME = "DEFAULTS-HIDDEN";

    /**
     * Assigned before addLayers runs, since addLayers uses it.
     */
    private final SystemConfigPathsProvider systemConfigPathsProvider;

    /**
     * Does not add decryption capability by default
     */
    public DefaultNodeProperties(SystemConfigPathsProvider systemConfigPathsProvider) {
        this.systemConfigPathsProvider = systemConfigPathsProvider;
        addLayers();
    }

    protected String getSensitivePropertiesResourcePath() {
        // A classpath resource listing property names, read by PropertyNamesListLoader through
        // this class's loader.
        return NODE_SENSITIVE_PROPERTIES;
    }

    @Override
    protected Set<String> getSensitivePropertyNames() {
        String path = getSensitivePropertiesResourcePath();
        try {
            return PropertyNamesListLoader.load(getClass().getClassLoader(), path);
        } catch (IOException e) {
            // getResource returns null when the resource cannot be found, so the message can show
            // null.
            throw new IllegalStateException("Error when loading " + getClass().getResource(path), e);
        }
    }

    protected void addLayers() {
        // Falls back to an EmptyProperties when the provider has no build resource path, so the
        // layer is registered either way.
        addLayer(BUILD_PROPERTIES_LAYER_NAME, systemConfigPathsProvider.getBuildPropertiesResourcePath().<Properties>map(resourcePath -> new ResourceProperties(resourcePath, Format.properties(), this)).orElse(new EmptyProperties()));

        // System and environment layers are added before the file layers are created, because the
        // provider computes the system.yaml paths by reading home or data directory settings
        // through this object.
        addLayer(SYSTEM_OVERRIDE_PROPERTIES_LAYER_NAME, new SystemProperties(this));
        addLayer(ENVIRONMENT_OVERRIDE_PROPERTIES_LAYER_NAME, new EnvironmentProperties(this));

        // Neither system.yaml is required: an unreadable file yields an empty layer with no
        // warning. The file is read as soon as the layer is constructed.
        addLayer(FILE_OVERRIDE_COMMON_PROPERTIES_LAYER_NAME, new FileProperties(systemConfigPathsProvider.getCommonSystem(this), false, false, Format.yaml(), this));
        // Inserted before the common file layer, found by its name, so the service-specific file
        // sits ahead of the shared one.
        insertLayerBefore(FILE_OVERRIDE_SERVICE_PROPERTIES_LAYER_NAME, new FileProperties(systemConfigPathsProvider.getServiceSpecificSystem(this), false, false, Format.yaml(), this), FILE_OVERRIDE_COMMON_PROPERTIES_LAYER_NAME);

        // Created after the file layers, so the provider can take the secrets path from values
        // they hold. This file must be readable, it warns when empty, and it is inserted at the
        // front of the layer list.
        insertLayerFirst(SECRET_OVERRIDE_PROPERTIES_LAYER_NAME, systemConfigPathsProvider.getSecretsPath(this).<Properties>map(secretsPath -> new FileProperties(secretsPath, true, true, Format.properties(), this)).orElse(new EmptyProperties()));
        // Unlike the other defaults, the exposed defaults path is not optional.
        addLayer(EXPOSED_COMMON_PROPERTIES_LAYER_NAME, new ResourceProperties(systemConfigPathsProvider.getExposedDefaultsResourcePath(), Format.yaml(), this));
        // Internal and hidden defaults get an EmptyProperties placeholder when the provider gives
        // no path.
        addLayer(INTERNAL_PROPERTIES_LAYER_NAME, systemConfigPathsProvider.getInternalDefaultsResourcePath().<Properties>map(resourcePath -> new ResourceProperties(resourcePath, Format.yaml(), this)).orElse(new EmptyProperties()));
        addLayer(HIDDEN_PROPERTIES_LAYER_NAME, systemConfigPathsProvider.getHiddenDefaultsResourcePath().<Properties>map(resourcePath -> new ResourceProperties(resourcePath, Format.yaml(), this)).orElse(new EmptyProperties()));
    }

    @Override
    public Properties getHiddenDefaultsLayer() {
        return getLayer(HIDDEN_PROPERTIES_LAYER_NAME);
    }

    @Override
    public Properties getInternalDefaultsLayer() {
        return getLayer(INTERNAL_PROPERTIES_LAYER_NAME);
    }

    @Override
    public Properties getExposedDefaultsLayer() {
        return getLayer(EXPOSED_COMMON_PROPERTIES_LAYER_NAME);
    }


    @Override
    public Properties getFileCommonLayer() {
        return getLayer(FILE_OVERRIDE_COMMON_PROPERTIES_LAYER_NAME);
    }

    @Override
    public Properties getFileMicroServiceLayer() {
        return getLayer(FILE_OVERRIDE_SERVICE_PROPERTIES_LAYER_NAME);
    }

    @Override
    public Properties getBuildPropertiesLayer() {
        return getLayer(BUILD_PROPERTIES_LAYER_NAME);
    }

    @Override
    public Properties getSecretsLayer() {
        return getLayer(SECRET_OVERRIDE_PROPERTIES_LAYER_NAME);
    }

    @Override
    public Properties getSystemLayer() {
        return getLayer(SYSTEM_OVERRIDE_PROPERTIES_LAYER_NAME);
    }

    @Override
    public Properties getEnvironmentLayer() {
        return getLayer(ENVIRONMENT_OVERRIDE_PROPERTIES_LAYER_NAME);
    }

    /**
     * Both file layers must still be FileProperties, or the casts throw ClassCastException. The
     * secrets, build and resource layers keep what was read at construction.
     */
    @Override
    public final void reload() {
        ((FileProperties) getFileMicroServiceLayer()).reload();
        ((FileProperties) getFileCommonLayer()).reload();
        // The reader is configured again after the files are reread, so a master key setting
        // changed in system.yaml takes effect.
        propertyInterpolationValueReader.configure(this);
    }

    @Override
    public Set<String> getExposedPropertyNames() {
        // Only names defined in the DEFAULTS resource count as exposed, whatever the other layers
        // hold.
        return getExposedDefaultsLayer().names();
    }

    @Override
    public void logProperties() {
        logProperties("System Configuration", EXPOSED_COMMON_PROPERTIES_LAYER_NAME, true);
        logProperties("System Configuration (Internal)", INTERNAL_PROPERTIES_LAYER_NAME, false);
        logProperties("System Configuration (Hidden)", HIDDEN_PROPERTIES_LAYER_NAME, false);
    }
}
