/*
 * Holds one change in three final fields: a path context, a "»"-joined field path and the new
 * value. Equality, hashing and printing all use the three fields. Two changes are equal only when
 * context, path and value are all equal, with nulls compared as values. A set of changes therefore
 * drops exact duplicates but keeps two different values for one path.
 */
package org.jalrenor.common;

import java.util.Objects;

/**
 * One change: the "»"-joined field path, the value it gets, and the path context it came from.
 */
public class ConfigNewData<T> {

    private final String prefixContext;
    private final String fieldName;
    private final T newValue;

    public ConfigNewData(String fieldName, T newValue) {
        // Delegates with a null context, so this change equals one built with an explicit null
        // context and the same path and value.
        this(null, fieldName, newValue);
    }

    public ConfigNewData(String prefixContext, String fieldName, T newValue) {
        this.prefixContext = prefixContext;
        this.fieldName = fieldName;
        this.newValue = newValue;
    }

    public String getPrefixContext() {
        return prefixContext;
    }

    public String getFieldName() {
        return fieldName;
    }

    public T getNewValue() {
        return newValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConfigNewData)) {
            return false;
        }
        ConfigNewData<?> other = (ConfigNewData<?>) o;
        return Objects.equals(prefixContext, other.prefixContext) && Objects.equals(fieldName, other.fieldName)
                && Objects.equals(newValue, other.newValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefixContext, fieldName, newValue);
    }

    @Override
    public String toString() {
        return "ConfigNewData{prefixContext=" + prefixContext + ", fieldName=" + fieldName + ", newValue=" + newValue + "}";
    }
}
