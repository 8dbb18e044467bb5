/*
 * Method annotation kept at runtime, carrying an optional name whose default is the empty string.
 */
package org.jalrenor.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@SuppressWarnings("unused")
public @interface DiffElement {
    String name() default "";
}
