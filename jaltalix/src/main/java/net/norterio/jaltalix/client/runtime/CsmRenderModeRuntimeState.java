package net.norterio.jaltalix.client.runtime;

import jaltalix.ModConfig;

/**
 * The render mode the renderers follow, taken from the config at start and on every save:
 * lite keeps the lite path, npr and pbr take the full pipeline, pbr with its material pass.
 */
public final class CsmRenderModeRuntimeState {
    private static volatile String renderMode = ModConfig.RENDER_MODE_LITE;

    private CsmRenderModeRuntimeState() {
    }

    static void apply(ModConfig config) {
        // Normalized here, so the checks below compare against the known constants only.
        renderMode = ModConfig.normalizeRenderMode(config.renderMode);
    }

    public static boolean isFullMode() {
        // Every mode but lite counts as full, so npr and pbr both take the full pipeline.
        return !ModConfig.RENDER_MODE_LITE.equals(renderMode);
    }

    public static boolean isPbrMode() {
        return ModConfig.RENDER_MODE_PBR.equals(renderMode);
    }
}
