package jaltalix;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

/** The field of view the game renders with, in degrees, as vanilla's GameRenderer works it out. */
public final class FovHelper {
    /**
     * Vanilla's value when the options setting does not apply.
     */
    private static final float FIXED_FOV = 70.0f;

    private FovHelper() {
    }

    /**
     * The options' field of view, or vanilla's fixed 70 when the setting is not used (the
     * first-person projection). The host has no fluid or speed effects to bend it by.
     */
    public static float resolveFov(GameRenderer renderer, Camera camera, float partialTick, boolean useFovSetting) {
        Minecraft mc = Minecraft.getInstance();
        // Falls back to 70 when the setting is unwanted or when the client or its options do not
        // exist yet.
        if (!useFovSetting || mc == null || mc.options == null) return FIXED_FOV;
        // The option value is boxed, and floatValue unwraps it.
        return mc.options.fov().get().floatValue();
    }
}
