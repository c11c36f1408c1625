package net.irisshaders.iris;

/**
 * Stand-in for the Iris shader-pack mod (not served): whether it is loaded, whether a shader pack is
 * active, and whether the host is in its shadow pass. Switched on at start with the system property
 * {@code jaltalix.iris}: {@code pack} loads it with the stand-in shader pack active, {@code nopack}
 * loads it with no pack; absent, Iris is not loaded.
 */
public final class Iris {
    private static boolean shadowPass;

    private Iris() {
    }

    public static boolean isLoaded() {
        String mode = System.getProperty("jaltalix.iris", "");
        return mode.equals("pack") || mode.equals("nopack");
    }

    public static boolean isPackActive() {
        return "pack".equals(System.getProperty("jaltalix.iris", ""));
    }

    public static boolean isShadowPass() {
        return shadowPass;
    }

    /** Set by the host's game loop around its shadow pass. */
    public static void setShadowPass(boolean active) {
        shadowPass = active;
    }
}
