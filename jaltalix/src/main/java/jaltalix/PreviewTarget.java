package jaltalix;

import net.norterio.jaltalix.client.runtime.CsmGuiEntityRenderContext;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * An entity shown in a preview: its source model and how it is framed. The camera orbits the
 * middle of the model by the given rotation, at the distance the model's size asks for; without
 * a size the model is framed as a player (1.8 blocks tall).
 */
public final class PreviewTarget {
    /**
     * Blocks; draw converts it to model units with ModConfig.ENGINE_UNIT_SCALE.
     */
    private static final float PLAYER_HEIGHT = 1.8F;
    public final PreviewSource source;
    private final ModelSize size;
    public float partialTick;
    /** Whether the last draw showed the entity paused. */
    public boolean paused;
    /** Roll of the camera around its view axis, in degrees. */
    public float rollAngle;

    public PreviewTarget(PreviewSource source, ModelSize size) {
        this.source = source;
        this.size = size;
    }

    /** The local player's model, framed as a player. */
    public static PreviewTarget player() {
        return new PreviewTarget(PreviewSource.player(), null);
    }

    public boolean isValid() {
        return source != null;
    }

    /** Draws into the whole {@code width x height} target bound through the source. */
    public boolean render(int width, int height, float qw, float qx, float qy, float qz,
            float offsetX, float offsetY, Matrix4f projection, boolean paused) {
        // Draws at 0,0 with the caller's projection, so only the size of the bound target matters.
        return draw(0, 0, width, height, qw, qx, qy, qz, offsetX, offsetY, projection, paused);
    }

    /** Draws into a rectangle with a 30 degree perspective of its own. */
    public boolean render(int x, int y, int width, int height, float qw, float qx, float qy, float qz,
            float offsetX, float offsetY, boolean paused) {
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(30.0),
                (float) width / Math.max(1, height), 0.1F, 100.0F, true);
        return draw(x, y, width, height, qw, qx, qy, qz, offsetX, offsetY, projection, paused);
    }

    private boolean draw(int x, int y, int width, int height, float qw, float qx, float qy, float qz,
            float offsetX, float offsetY, Matrix4f projection, boolean paused) {
        // Set before the checks, so a draw that returns false still records paused.
        this.paused = paused;
        PreviewModel model = source.model();
        if (model == null || !model.isUploadComplete() || width <= 0 || height <= 0) {
            return false;
        }
        // Heights in world units: model units times the model scale.
        float scale = model.getModelScale();
        // A player's height in model units (1.8 blocks at ENGINE_UNIT_SCALE blocks per unit).
        float player = PLAYER_HEIGHT / ModConfig.ENGINE_UNIT_SCALE * scale;
        // Without a size, the orbit target sits at half the player height and the extent is the
        // whole height.
        float middle = size != null ? size.height() * scale : player * 0.5F;
        float extent = size != null ? size.width() * scale : player;
        // Far enough for the extent to fill 90% of the view height: m11 of a perspective is
        // cot(fov / 2).
        float distance = extent * 0.5F / 0.9F * Math.abs(projection.m11());
        // For the 30 degree projection m11 = cot(15 degrees), about 3.73, so an extent of 2 gives
        // 2 * 0.5 / 0.9 * 3.73, about 4.15. Math.abs keeps the distance positive for a negative
        // m11.
        Quaternionf rotation = new Quaternionf(qx, qy, qz, qw).normalize();
        // Quaternionf takes x, y, z, w; the normalized rotation turns +Y into the camera up and +Z
        // into the eye direction.
        Vector3f up = rotation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        Vector3f target = new Vector3f(offsetX * scale, middle + offsetY * scale, 0.0F);
        Vector3f eye = rotation.transform(new Vector3f(0.0F, 0.0F, distance)).add(target);
        // Roll is applied after the look-at, in view space, so it turns the image around the view
        // axis.
        Matrix4f view = new Matrix4f().rotateZ((float) Math.toRadians(rollAngle)).lookAt(eye, target, up);
        // Marks a GUI entity draw, so world-only hooks (vanilla's own player, equipment) stay out.
        CsmGuiEntityRenderContext.begin();
        try {
            model.renderPreview(x, y, width, height, view, projection);
        } finally {
            // Ended in finally so a throwing renderPreview does not leave the GUI context open.
            CsmGuiEntityRenderContext.end();
        }
        return true;
    }
}
