package jaltalix;

import java.util.function.Supplier;

import net.norterio.jaltalix.client.runtime.CsmWorldRendererAccess;

/**
 * The model a preview target draws, looked up on each use, and the framebuffer it draws into:
 * {@link #bind(int)} points the model's preview target at a framebuffer, -1 back at the scene.
 */
public final class PreviewSource {
    private final Supplier<? extends PreviewModel> model;

    public PreviewSource(Supplier<? extends PreviewModel> model) {
        this.model = model;
    }

    /** The local player's model once it is uploaded. */
    public static PreviewSource player() {
        return new PreviewSource(CsmWorldRendererAccess::current);
    }

    PreviewModel model() {
        // Resolved on each call, so a replaced model is picked up; the result can be null.
        return model.get();
    }

    public boolean isReady() {
        PreviewModel current = model.get();
        return current != null && current.isUploadComplete();
    }

    public void bind(int framebuffer) {
        PreviewModel current = model.get();
        // Without a current model the bind is dropped, and so is a later bind(-1).
        if (current != null) {
            current.setTargetFramebuffer(framebuffer);
        }
    }
}
