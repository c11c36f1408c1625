package com.zalbetro.ngengine.graph;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-frame state shared by the nodes of a graph: the frame delta time and a string-keyed map of
 * values that nodes and the host publish and read.
 */
public class FrameContext {
    public float dt;

    private final Map<String, Object> values = new HashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    /** Returns the value under key, or defaultValue when it is absent or of another type. */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        Object value = values.get(key);
        // The type check uses the default's runtime class, so a subclass value passes. With a null
        // default the check is off and any stored value is cast unchecked; with an Integer
        // default, a stored Float returns the default.
        if (value == null || (defaultValue != null && !defaultValue.getClass().isInstance(value))) {
            return defaultValue;
        }
        return (T) value;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
