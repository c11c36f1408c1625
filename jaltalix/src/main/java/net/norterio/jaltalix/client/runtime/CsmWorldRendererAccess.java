package net.norterio.jaltalix.client.runtime;

import jaltalix.CsmClient;
import jaltalix.JaltaLixRenderer;
import jaltalix.PreviewModel;

/** The local player's model as the world draws it: present only once its GPU upload is complete. */
public final class CsmWorldRendererAccess {
    private CsmWorldRendererAccess() {
    }

    public static PreviewModel current() {
        if (CsmClient.modelManager == null) {
            return null;
        }
        JaltaLixRenderer model = CsmClient.modelManager.playerModel();
        // A model still uploading gives null, so the scaling in CsmAvatarRenderAdjuster waits for
        // a complete upload.
        return model != null && model.isUploadComplete() ? model : null;
    }
}
