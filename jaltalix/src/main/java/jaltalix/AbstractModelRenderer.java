package jaltalix;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

/**
 * Base of the shader-pack render paths: the model they draw, its model matrix (body yaw, scale
 * and the part's own transform on the pose), the front face a transform needs, and the normal
 * matrix upload.
 */
public abstract class AbstractModelRenderer<T> {
    protected final T model;
    /** The last normal matrix set, as the shader reads it (upper 3x3 of the model-view). */
    protected final Matrix3f normalMatrix = new Matrix3f();

    protected AbstractModelRenderer(T model) {
        this.model = model;
    }

    /** Draws the model; false when this path could draw nothing (the caller then falls back). */
    public abstract boolean render(PoseStack poseStack, Quaternionf cameraRotation, int packedLight, float bodyYRot);

    /**
     * The pose turned by 360 minus the body yaw about Y (skipped at yaw 0), scaled uniformly,
     * then the part's transform when there is one.
     */
    protected static Matrix4f computeModelMatrix(Matrix4f pose, float bodyYRot, float scale, Matrix4f transform) {
        Matrix4f result = new Matrix4f(pose);
        if (bodyYRot != 0.0f) {
            // 360 minus yaw is the negated yaw: yaw 90 turns 270 degrees, the same as -90. At yaw
            // 0 it would be a full circle, so skipping it changes nothing.
            result.rotate(new Quaternionf().rotationY((float) Math.toRadians(360.0f - bodyYRot)));
        }
        // The order is pose, rotation, scale, transform, so the part's transform acts on vertices
        // first and its translation is scaled too.
        result.scale(scale, scale, scale);
        if (transform != null) {
            result.mul(transform);
        }
        return result;
    }

    protected Matrix4f computePartTransform(Matrix4f pose, float bodyYRot, float scale, Matrix4f transform) {
        return computeModelMatrix(pose, bodyYRot, scale, transform);
    }

    /** A mirroring transform (negative determinant) flips the winding, so its front faces are clockwise. */
    protected static int computeFrontFace(Matrix3f transform) {
        // A zero determinant (a flattened transform) counts as counter-clockwise.
        return transform.determinant() < 0.0f ? GL11.GL_CW : GL11.GL_CCW;
    }

    protected int applyFrontFace(Matrix3f transform) {
        int frontFace = computeFrontFace(transform);
        GL11.glFrontFace(frontFace);
        return frontFace;
    }

    protected void setNormalMatrix(Matrix3f normal) {
        normalMatrix.set(normal);
    }

    protected void uploadNormalMatrix(int location, Matrix3f normal) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // JOML writes the 9 floats column-major, hence no transpose; the stack buffer is freed
            // when the try closes.
            GL20.glUniformMatrix3fv(location, false, normal.get(stack.mallocFloat(9)));
        }
    }

    /**
     * Keeps the normal matrix. The caller uploads it with uploadNormalMatrix(int, Matrix3f) to the
     * location it looked up once per pass (iris_NormalMat first), so nothing is queried per part.
     */
    protected void uploadNormalMatrix(Matrix3f normal) {
        setNormalMatrix(normal);
    }
}
