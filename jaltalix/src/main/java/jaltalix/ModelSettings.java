/*
 * Holds mutable per-model figures as public fields that are read and written directly, with no
 * validation, copying or derived values. These cover timings, pipeline and motion names, offsets,
 * colour, fade, bounds and counts. Numbers start at zero, booleans at false and strings at empty,
 * so unset text fields are never null.
 */
package jaltalix;

public final class ModelSettings {
    public int durationTicks = 0;
    /**
     * Frame time in ms; like the other figures it starts at 0, so an instance nobody filled shows
     * zeros.
     */
    public float frameMs = 0.0F;
    public boolean pipelineActive = false;
    /**
     * Nothing in this class links pipelineMode, requestedPipelineMode and fallbackReason; each
     * holds whatever was last assigned to it.
     */
    public String pipelineMode = "";
    public String requestedPipelineMode = "";
    public String fallbackReason = "";
    public String renderMode = "";
    public String bodyMotion = "";
    public boolean mirrored = false;
    public boolean dualMotion = false;
    public String upperMotion = "";
    public String rightHandMotion = "";
    public String leftHandMotion = "";
    public int fps = 0;
    public int layer = 0;
    public int frame = 0;
    public int loopCount = 0;
    public String event = "";
    public float offsetX = 0.0F;
    public float offsetY = 0.0F;
    public float offsetZ = 0.0F;
    public float rotationX = 0.0F;
    public float pipelineUpdateMs = 0.0F;
    public float uploadMs = 0.0F;
    public float lastTotalMs = 0.0F;
    public float lastPathMs = 0.0F;
    public float lastBoneMs = 0.0F;
    public float lastEquipmentMs = 0.0F;
    public float lastDebugMs = 0.0F;
    public float workerMs = 0.0F;
    /**
     * The colour channels and alpha also start at 0, so an unfilled instance read as a colour is
     * fully transparent black.
     */
    public float alpha = 0.0F;
    public float red = 0.0F;
    public float green = 0.0F;
    public float blue = 0.0F;
    public float speed = 0.0F;
    public float start = 0.0F;
    public float end = 0.0F;
    public float gpuMicros = 0.0F;
    public String tag = "";
    public float delay = 0.0F;
    public String group = "";
    public float fadeIn = 0.0F;
    public float fadeOut = 0.0F;
    /**
     * No check ties minValue to maxValue, or start to end; any pair can be stored, including a
     * minimum above the maximum.
     */
    public float minValue = 0.0F;
    public float maxValue = 0.0F;
    public String easing = "";
    public float originX = 0.0F;
    public float originY = 0.0F;
    public float originZ = 0.0F;
    public float sizeX = 0.0F;
    public float sizeY = 0.0F;
    public float sizeZ = 0.0F;
    public String shader = "";
    public float lightX = 0.0F;
    public float lightY = 0.0F;
    public float lightZ = 0.0F;
    public int sampleCount = 0;
    public int sortOrder = 0;
    public int triangleCount = 0;
    public int boneCount = 0;
    public int materialCount = 0;
    public String modelFileName = "";
}
