/*
 * Diffs two objects of a given class and reports which classes it can diff.
 */
package org.jalrenor.common;

import org.apache.commons.lang3.builder.DiffResult;

@SuppressWarnings("unused")
public interface DiffFunctions {
    <T> DiffResult diffFor(Class<T> diffClass, T lhs, T rhs);

    <T> boolean containsClass(Class<T> diffClass);
}
