package com.zalbetro.ngengine.graph;

/** Type of the value a port carries, derived from the type of its annotated field. */
public enum DataType {
    FLOAT,
    INT,
    BOOLEAN,
    STRING,
    FLOAT_ARRAY,
    /** Any reference value (handles, data records); accepts every other type on a link. */
    OBJECT;

    /**
     * Boxed and primitive forms map alike; only float[] is an array type here, and every other
     * type, double and long included, is OBJECT.
     */
    public static DataType fromClass(Class<?> type) {
        if (type == float.class || type == Float.class) return FLOAT;
        if (type == int.class || type == Integer.class) return INT;
        if (type == boolean.class || type == Boolean.class) return BOOLEAN;
        if (type == String.class) return STRING;
        if (type == float[].class) return FLOAT_ARRAY;
        return OBJECT;
    }

    /** Whether an output of type from may feed an input of this type. */
    public boolean accepts(DataType from) {
        // No widening: an INT output cannot feed a FLOAT input, and an OBJECT output feeds only
        // OBJECT inputs.
        return this == OBJECT || this == from;
    }
}
