package net.norterio.jaltalix.client.runtime;

import jaltalix.DebugLog;

/**
 * The client's debug hooks. The debug view (the physics overlay) is open when the debug settings
 * file sets {@code physics_debug=true}.
 */
public final class CsmClientDebugHooksAccess {
    /**
     * DebugLog is asked on every call, so re-read debug settings open or close the view without a
     * new hooks object.
     */
    private static final Hooks HOOKS = () -> DebugLog.isEnabled("physics_debug");

    private CsmClientDebugHooksAccess() {
    }

    /** What the renderers ask of the debug hooks. */
    public interface Hooks {
        boolean isOpen();
    }

    public static Hooks hooks() {
        return HOOKS;
    }
}
