package jaltalix;

import org.joml.Matrix4f;

/** The local player's model-view and projection from the last world frame, for screen projection. */
public final class FrameMatrices {
    public Matrix4f modelView;
    public Matrix4f projection;

    /**
     * After this, isValid stays false until both matrices are assigned again.
     */
    public void clear() {
        modelView = null;
        projection = null;
    }

    public boolean isValid() {
        return modelView != null && projection != null;
    }
}
