package jaltalix;

/**
 * Progress of one model's GPU upload: buffers created (started), textures and materials done
 * (complete), or given up (failed, sticky until the renderer is released).
 */
public final class UploadState {
    /**
     * These are plain flags. This class enforces no order or exclusion between them.
     */
    public boolean started;
    public boolean complete;
    public boolean failed;
    /** Textures still to load when the buffers were created; the base of the progress figure. */
    int texturesAtStart;
}
