package net.norterio.jaltalix.client.runtime;

import jaltalix.CsmClient;
import jaltalix.ModConfig;

/**
 * Config-backed operations the screens share: the current model's path, reloading it for the
 * player, and the model comment fingerprints the user has agreed to.
 */
public final class CsmClientConfigCoordinator {
    private CsmClientConfigCoordinator() {
    }

    /**
     * The configured pmxPath as an absolute path; a relative one is taken inside the model repo.
     * Null when no model is configured.
     */
    public static String getResolvedCurrentModelPath() {
        CsmClient client = CsmClient.INSTANCE;
        // Returns null before the client exists, just as it does when no model is configured.
        if (client == null) {
            return null;
        }
        ModConfig config = client.getConfig();
        String pmxPath = ModConfig.normalizePath(config.pmxPath);
        // A path that is blank after normalizing counts as no model.
        if (pmxPath.isBlank()) {
            return null;
        }
        return ModConfig.resolveAssetPath(ModConfig.resolveModelRepoPath(client.getGameDir(), config), pmxPath, "").toString();
    }

    /** Loads the model at modelPath again for the player, picking up changed materials. */
    public static void hotLoadModel(String modelPath) {
        // Does nothing without a path or before the model manager exists.
        if (modelPath == null || modelPath.isBlank() || CsmClient.modelManager == null) {
            return;
        }
        System.out.println("[JaltaLix] Hot reloading model: " + modelPath);
        CsmClient.modelManager.loadPlayerModel(modelPath);
    }

    public static boolean hasAcceptedModelCommentFingerprint(String fingerprint) {
        CsmClient client = CsmClient.INSTANCE;
        // Null or blank fingerprints are never reported as accepted.
        return client != null && fingerprint != null && !fingerprint.isBlank()
                && client.getConfig().acceptedModelCommentFingerprints.contains(fingerprint);
    }

    public static void acceptModelCommentFingerprint(String fingerprint) {
        CsmClient client = CsmClient.INSTANCE;
        if (client == null || fingerprint == null || fingerprint.isBlank()) {
            return;
        }
        ModConfig config = client.getConfig();
        // The list holds each fingerprint once, and the config is saved only when the list
        // actually changes.
        if (!config.acceptedModelCommentFingerprints.contains(fingerprint)) {
            config.acceptedModelCommentFingerprints.add(fingerprint);
            client.saveConfig(config);
        }
    }
}
