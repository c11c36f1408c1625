package jaltalix;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * The host texture a GUI preview shows: a transparent image of the preview's size whose pixels
 * the preview fills from the read-back of its framebuffer, then uploads.
 */
public final class PreviewTexture extends DynamicTexture {
    public PreviewTexture(Supplier<String> label, int width, int height) {
        // Its size must equal the read-back image, since the whole sw x sh rectangle is copied
        // into its pixels.
        super(label, width, height, true);
    }
}
