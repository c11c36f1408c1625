package net.norterio.jaltalix.client.runtime;

import com.mojang.blaze3d.vertex.PoseStack;

import jaltalix.CsmClient;
import jaltalix.GpuUploadSteps;
import jaltalix.JaltaLixRenderer;
import net.irisshaders.iris.Iris;

import org.joml.Quaternionf;

/** What the player render hook asks each submit: shadow pass, upload progress, loading placeholder. */
public final class CsmClientRenderHooks {
    /** Textures the player model may load per submit while it uploads. */
    private static final int UPLOAD_BUDGET = 4;

    private CsmClientRenderHooks() {
    }

    public static boolean isShadowPass() {
        return Iris.isShadowPass();
    }

    /** Advances the player model's gradual GPU upload by one step until it is complete. */
    public static void tryFinalize() {
        if (CsmClient.modelManager == null) {
            return;
        }
        JaltaLixRenderer model = CsmClient.modelManager.playerModel();
        // Once the upload is complete this does nothing more. UPLOAD_BUDGET caps the textures
        // loaded per submit.
        if (model != null && !model.isUploadComplete()) {
            model.gradualUploadStep(UPLOAD_BUDGET);
        }
    }

    /** While the player's model file is read and until its GPU upload completes (or fails). */
    public static boolean isLoading() {
        if (CsmClient.modelManager == null) {
            return false;
        }
        JaltaLixRenderer model = CsmClient.modelManager.playerModel();
        // Loading covers both reading the file, before any renderer exists, and the GPU upload
        // afterwards.
        return CsmClient.modelManager.isPlayerModelLoading() || model != null && GpuUploadSteps.isUploading(model);
    }

    public static boolean renderPlaceholderBox(PoseStack poseStack, Quaternionf cameraOrientation, int packedLight) {
        return JaltaLixRenderer.drawBox(poseStack, cameraOrientation, packedLight);
    }
}
