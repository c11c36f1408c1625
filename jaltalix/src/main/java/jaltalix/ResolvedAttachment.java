package jaltalix;

/** An attachment point found on the skeleton: its request's key and its model-space position. */
public final class ResolvedAttachment {
    public final String key;
    public final float x;
    public final float y;
    public final float z;

    public ResolvedAttachment(String key, float x, float y, float z) {
        this.key = key;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Returns a new array on each call, so a caller that changes it leaves this attachment
     * unchanged.
     */
    public float[] position() {
        return new float[]{x, y, z};
    }
}
