package com.zalbetro.ngengine.graph.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Display name and editor category of a node class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NodeInfo {
    /**
     * Required; Node falls back to the simple class name only when the annotation is absent.
     */
    String name();

    /**
     * Matches the fallback in Node.getCategory.
     */
    String category() default "General";
}
