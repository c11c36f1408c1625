package com.zalbetro.ngengine.graph.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a node field as an output port; an empty value names the port after the field. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Out {
    /**
     * Read by Node.buildPorts at runtime, which is why the retention is RUNTIME.
     */
    String value() default "";
}
