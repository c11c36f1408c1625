package com.zalbetro.ngengine.graph.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a node field as an editable parameter (copied by deepClone). min/max bound a slider
 * (unbounded by default), fileType makes it a file choice, choices a dropdown.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Param {
    String value() default "";

    /**
     * -Float.MAX_VALUE, not Float.MIN_VALUE, which is the smallest positive float.
     */
    float min() default -Float.MAX_VALUE;

    float max() default Float.MAX_VALUE;

    String fileType() default "";

    /**
     * An empty array is stored as null in ParamField, meaning no dropdown.
     */
    String[] choices() default {};
}
