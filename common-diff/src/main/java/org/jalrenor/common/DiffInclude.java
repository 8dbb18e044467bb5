/*
 * Method marker with source retention, so the compiler discards it and reflection never sees it.
 */
package org.jalrenor.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface DiffInclude {
}
