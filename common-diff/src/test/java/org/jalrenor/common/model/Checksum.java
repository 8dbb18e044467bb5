/*
 * A test model type that supplies its own diff, which the internalDiff flag selects.
 */
package org.jalrenor.common.model;

import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jalrenor.common.GenerateDiffFunction;

/**
 * Diffs itself: checksums that differ only in case are equal.
 */
@GenerateDiffFunction(internalDiff = true)
public class Checksum {
    private final String value;

    public Checksum(String value) {
        this.value = value;
    }

    public String getValue() { return value; }

    public DiffResult diff(Checksum other) {
        // Both values are lower-cased before they are compared, so "ABC" against "abc" gives no
        // diff.
        return new DiffBuilder(this, other, ToStringStyle.DEFAULT_STYLE)
                .append("value", value.toLowerCase(), other.value.toLowerCase()).build();
    }
}
