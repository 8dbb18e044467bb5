package org.jalrenor.common.environment;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * A read-only Properties implementation backed by the machine environment.
 * The "toEnvVarName" function pattern determines what is a valid environment variable
 * for each property.
 *
 */
public class EnvironmentProperties extends AbstractProperties {

    public EnvironmentProperties() {
        this(null);
    }

    public EnvironmentProperties(Properties interpolatingProperties) {
        super(interpolatingProperties);
    }

    /**
     * Dots become underscores and the result is upper-cased in the root locale, so
     * "shared.node.id" maps to SHARED_NODE_ID.
     */
    public static String toEnvVarName(String propertyName) {
        return propertyName.replaceAll("\\.", "_").toUpperCase(Locale.ROOT);
    }

    @Override
    protected Optional<String> getProperty(String name) {
        String environmentVariableName = toEnvVarName(name);
        // Read from the live environment on every call; nothing is cached.
        return Optional.ofNullable(System.getenv().get(environmentVariableName));
    }

    @Override
    public Set<String> names() {
        // Returns environment variable names, not dotted property names.
        return System.getenv().keySet();
    }
}
