package jaltalix;

import java.util.List;

/**
 * A named point on the model to resolve: the first of its bone names the skeleton has, plus an
 * offset in model units. Equipment files give requests of their own (descriptors) for a slot;
 * a hidden one keeps the vanilla item of that slot from being drawn.
 */
public final class AttachmentRequest {
    public static final String RIGHT_HAND = "vanilla:right_hand";
    public static final String LEFT_HAND = "vanilla:left_hand";
    public static final String BACK = "vanilla:back";

    /** The vanilla points, with the Japanese MMD bone names first and common English names after. */
    static final List<AttachmentRequest> VANILLA = List.of(
            new AttachmentRequest(RIGHT_HAND, "mainhand", List.of("右手首", "右手", "RightWrist", "right wrist", "wrist_R", "RightHand"), null, false),
            new AttachmentRequest(LEFT_HAND, "offhand", List.of("左手首", "左手", "LeftWrist", "left wrist", "wrist_L", "LeftHand"), null, false),
            new AttachmentRequest(BACK, "back", List.of("背中", "上半身2", "上半身", "Back", "UpperBody2", "upper body 2", "UpperBody", "upper body"), null, false));

    public final String key;
    /** mainhand, offhand, back or chest. */
    public final String slot;
    public final List<String> bones;
    public final float[] offset;
    public final boolean hidden;

    public AttachmentRequest(String key, String slot, List<String> bones, float[] offset, boolean hidden) {
        this.key = key;
        this.slot = slot;
        // Copied so later edits to the caller's list cannot change which bones are tried.
        this.bones = List.copyOf(bones);
        // A null offset, or one with fewer than three values, becomes {0, 0, 0}. Otherwise the
        // array is cloned, so the caller may reuse its own.
        this.offset = offset != null && offset.length >= 3 ? offset.clone() : new float[3];
        this.hidden = hidden;
    }

    /** The vanilla point a slot is drawn at: the hands, or the back for back and chest. */
    static String keyForSlot(String slot) {
        // Any slot other than mainhand and offhand maps to the back point, chest included. A null
        // slot throws NullPointerException from the string switch.
        return switch (slot) {
            case "mainhand" -> RIGHT_HAND;
            case "offhand" -> LEFT_HAND;
            default -> BACK;
        };
    }
}
