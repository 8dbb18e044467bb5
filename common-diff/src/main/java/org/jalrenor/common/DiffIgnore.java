/*
 * Marker annotation allowed only on methods, retained at runtime for reflection and also declared
 * @Inherited.
 */
package org.jalrenor.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@SuppressWarnings("unused")
public @interface DiffIgnore {
}
