package csm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Failure reasons recorded by the render and pipeline code under short keys, read back by the
 * settings screen's diagnostics tooltips. A key with nothing recorded reads as the empty string.
 */
public final class ShaderDiagnostics {
    /**
     * Concurrent maps, so recording and reading may run on different threads; they reject null
     * keys and values, which is why every access filters nulls first.
     */
    private static final Map<String, String> FAILURES = new ConcurrentHashMap<>();
    private static final Map<String, String> CONTEXT_FAILURES = new ConcurrentHashMap<>();

    private ShaderDiagnostics() {
    }

    /** Records why the part named by key failed; a null or blank reason clears the key. */
    public static void recordFailure(String key, String reason) {
        put(FAILURES, key, reason);
    }

    /** Records why a GL context (for example "window-gl-context") is not what was asked for. */
    public static void recordContextFailure(String key, String reason) {
        put(CONTEXT_FAILURES, key, reason);
    }

    /** The first reason recorded among the keys, in the order given. */
    public static String getFailureReason(String... keys) {
        for (String key : keys) {
            String reason = key != null ? FAILURES.get(key) : null;
            if (reason != null) {
                return reason;
            }
        }
        return "";
    }

    public static String getContextFailure(String key) {
        return key != null ? CONTEXT_FAILURES.getOrDefault(key, "") : "";
    }

    private static void put(Map<String, String> map, String key, String reason) {
        if (key == null) {
            return;
        }
        // Blank reasons are never stored, so a stored reason is always real text and a cleared key
        // reads as the empty string.
        if (reason == null || reason.isBlank()) {
            map.remove(key);
        } else {
            map.put(key, reason);
        }
    }
}
