/*
 * Resolves property values by reading raw strings from a subclass-supplied source and expanding
 * ${name} references against a shared interpolating Properties, which is this object unless
 * another is given. Each public getValue call starts an empty name stack that nested getValue
 * calls extend, so one stack spans the whole chain of lookups, even across layers. That stack is
 * used to detect cycles and to stop a sensitive property from being pulled into a non-sensitive
 * one. Sensitive values pass through the configured value reader before expansion, and the masked
 * and native-Properties views build on the same raw and interpolated lookups.
 */
package org.jalrenor.common.environment;

import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds functionality common to all Properties extensions:
 * <ul>
 *     <li>Implementation of {@link #contains(String)} and {@link #getValue(String)}</li>
 *     <li>A {@link #getInterpolatingProperties()} getter that properly handles the default self value</li>
 * </ul>
 *
 */
public abstract class AbstractProperties implements Properties {

    private static final Logger log = LoggerFactory.getLogger(AbstractProperties.class);

    // Capture group between ${ and } that does not contain any $
    private static final Pattern PROPERTY_REF_PATTERN = Pattern.compile("\\$\\{([^$}]*)}");

    private static final String OBFUSCATED_VALUE = "********";

    protected final Properties interpolatingProperties;
    protected final Set<String> sensitiveProperties;
    /**
     * Starts as the no-op reader, so sensitive values are used as read until
     * setPropertyInterpolationValueReader installs another.
     */
    protected PropertyInterpolationValueReader propertyInterpolationValueReader = NoopPropertyInterpolationValueReader.getInstance();

    protected AbstractProperties(@Nullable Properties interpolatingProperties) {
        // Null means references resolve against this object itself; otherwise they resolve against
        // the given one, such as an enclosing layered set, so a layer can refer to names defined
        // in other layers.
        this.interpolatingProperties = (interpolatingProperties == null ? this : interpolatingProperties);

        // getInterpolatingProperties casts to AbstractProperties, and the nested getValue(Deque,
        // String) exists only here, so any other type is rejected up front.
        if (interpolatingProperties != null && !(interpolatingProperties instanceof AbstractProperties)) {
            throw new UnsupportedOperationException("Only subclasses of AbstractProperties are allowed as interpolating properties");
        }

        // Called while the constructor runs, so an override executes before subclass fields are
        // assigned.
        sensitiveProperties = getSensitivePropertyNames();
    }

    protected Set<String> getSensitivePropertyNames() {
        return Collections.emptySet();
    }

    @Override
    public final boolean contains(String property) {
        return getProperty(property).isPresent();
    }

    /**
     * @return The raw value read from the underlying source, not interpolated
     */
    protected abstract Optional<String> getProperty(String property);

    /**
     * @return The raw value read from the underlying source, not interpolated
     */
    @Override
    public final String getRawValue(String property) {
        Optional<String> value = getProperty(property);
        // An absent name throws MissingPropertyException rather than returning null.
        return value.orElseThrow(() -> new MissingPropertyException(property));
    }

    @Override
    public final String getValue(String property) {
        // A fresh stack for each top-level request; names are pushed while their value is being
        // expanded.
        Deque<String> interpolatedNames = new LinkedList<>();
        return getValue(interpolatedNames, property);
    }

    protected String getValue(Deque<String> interpolatedNames, String property) {
        ensureNoCyclicInterpolation(interpolatedNames, property);

        ensureNoSensitiveInterpolationFromRegularProperty(interpolatedNames, property);

        String interpolatedValue = getRawValue(property);

        // Only sensitive properties go through the reader, and this happens before expansion, so
        // references inside the read result are still expanded.
        if (isSensitive(property)) {
            interpolatedValue = propertyInterpolationValueReader.read(property, interpolatedValue);
        }

        // Each pass replaces only the first match and rescans, so a value takes one pass per
        // reference; for "${h}/${d}" with h=/opt and d=var, the passes give "/opt/${d}" and then
        // "/opt/var".
        while (true) {

            Matcher matcher = PROPERTY_REF_PATTERN.matcher(interpolatedValue);
            if (!matcher.find()) {
                break;
            }

            // Marks this property as the one being expanded while the referenced name is resolved;
            // the cycle and sensitivity checks read this entry.
            interpolatedNames.push(property);

            // The lookup goes through the interpolating properties, not this object, and
            // quoteReplacement keeps any $ or \ in the resolved value from being read as a group
            // reference by replaceFirst.
            interpolatedValue = matcher.replaceFirst(Matcher.quoteReplacement(getInterpolatingProperties().getValue(interpolatedNames, matcher.group(1))));

            interpolatedNames.pop();
        }

        return interpolatedValue;
    }

    @Override
    public String getObfuscatedValue(String property) {
        // A sensitive name yields the fixed mask without its value being read; other names are
        // returned fully interpolated.
        if (isSensitive(property)) {
            return OBFUSCATED_VALUE;
        }
        return getObfuscatedValue(property, true);
    }

    /**
     * Lets asNativeProperties choose raw or interpolated output for non-sensitive names.
     */
    private String getObfuscatedValue(String property, boolean interpolate) {
        if (isSensitive(property)) {
            return OBFUSCATED_VALUE;
        }
        return interpolate ? getValue(property) : getRawValue(property);
    }

    @Override
    public AbstractProperties getInterpolatingProperties() {
        return (AbstractProperties) interpolatingProperties;
    }

    @Override
    public final java.util.Properties asNativeProperties() {
        // Every name from names(), raw and unmasked.
        return asNativeProperties(names(), false, false);
    }

    @Override
    public final java.util.Properties asNativeProperties(Set<String> propertyNames, boolean interpolate, boolean obfuscate) {
        java.util.Properties nativeProperties = new java.util.Properties();
        // An exception from any single lookup (a missing name, a cycle, a sensitive reference)
        // aborts the whole conversion.
        propertyNames.forEach(propertyName -> {
            if (obfuscate) {
                nativeProperties.put(propertyName, getObfuscatedValue(propertyName, interpolate));
            } else {
                nativeProperties.put(propertyName, interpolate ? getValue(propertyName) : getRawValue(propertyName));
            }
        });
        return nativeProperties;
    }

    @Override
    public boolean isSensitive(String property) {
        return sensitiveProperties.contains(property);
    }

    /**
     * With a: ${b}, b: ${c}, c: ${a}, requesting a pushes a, then b, then c; the nested lookup of
     * a pops c, finds a in the rest [b, a], restores c and throws with the chain c -> b -> a.
     * Because the top entry is excluded, a: ${a} is caught one level deeper, once a also sits
     * below the top.
     */
    private void ensureNoCyclicInterpolation(Deque<String> interpolatedNames, String property) {
        if (interpolatedNames.isEmpty()) {
            // No interpolation in progress
            return;
        }
        // The top of the stack holds the name that's currently being read, hence should not be checked.

        String last = interpolatedNames.pop();  // no need to check last

        if (interpolatedNames.contains(property)) {
            interpolatedNames.push(last);   // restore
            throw new CyclicPropertyException(property, interpolatedNames);
        }

        interpolatedNames.push(last);   // restore
    }

    /**
     * getLast is the bottom of the stack, the name first requested. A sensitive property may be
     * expanded only in a chain that started from a sensitive property: x: ${secret} with x regular
     * throws, while a direct request for secret passes.
     */
    private void ensureNoSensitiveInterpolationFromRegularProperty(Deque<String> interpolatedNames, String property) {
        if (!isSensitive(property)) {
            return;
        }

        // interpolatedNames is empty when requesting a property not by interpolation
        // otherwise, check if interpolated names contain a non-sensitive property
        if (!interpolatedNames.isEmpty() && !isSensitive(interpolatedNames.getLast())) {
            throw new SensitivePropertyInterpolationException(interpolatedNames.getLast(), property);
        }
    }

    @Override
    public void setPropertyInterpolationValueReader(PropertyInterpolationValueReader propertyInterpolationValueReader) {
        // configure runs before the new reader is stored. While it reads settings from this
        // object, sensitive values still go through the previous reader, and if configure throws,
        // the previous reader stays in place.
        propertyInterpolationValueReader.configure(this);
        this.propertyInterpolationValueReader = propertyInterpolationValueReader;
    }
}
