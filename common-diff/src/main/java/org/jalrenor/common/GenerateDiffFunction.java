package org.jalrenor.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type for which DiffProcessor generates a diff function in its package's
 * DiffFunctionsImpl, and which DiffMerger may merge changes into.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface GenerateDiffFunction {
    /**
     * Implementation used for an annotated interface; Object means none.
     */
    Class<?> defaultImpl() default Object.class;

    /**
     * For an enum, the method whose value stands for a constant.
     */
    String typeMethod() default "name";

    boolean withComponentStereotype() default false;

    /**
     * Diffs through the object's own diff method.
     */
    boolean internalDiff() default false;
}
