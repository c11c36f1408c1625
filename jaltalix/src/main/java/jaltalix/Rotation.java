package jaltalix;

/**
 * A unit quaternion (w, x, y, z) that the screens turn and hand to the preview renderers.
 */
public final class Rotation {
    /**
     * A new Rotation is the identity: w 1 and x, y, z 0.
     */
    public float w = 1f, x, y, z;

    public static Rotation identity() {
        return new Rotation();
    }

    /** A turn of {@code degrees} about the axis (ax, ay, az); a zero axis gives the identity. */
    public static Rotation axisAngle(float ax, float ay, float az, float degrees) {
        Rotation r = new Rotation();
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len > 0f) {
            double half = Math.toRadians(degrees) / 2.0;
            // Dividing by len makes the axis unit length, so any length works. For example, axis
            // (0, 2, 0) at 90 degrees gives w 0.7071 and y 0.7071.
            float s = (float) Math.sin(half) / len;
            r.w = (float) Math.cos(half);
            r.x = ax * s;
            r.y = ay * s;
            r.z = az * s;
        }
        return r;
    }

    /** this = this * other: other is applied first, in this rotation's frame. */
    public Rotation compose(Rotation other) {
        return set(multiply(this, other));
    }

    /** this = other * this: the current orientation is turned further by other. */
    public Rotation rotateBy(Rotation other) {
        return set(multiply(other, this));
    }

    private Rotation set(float[] q) {
        // Renormalising after each product stops float error from building up over many turns.
        float len = (float) Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        w = q[0] / len;
        x = q[1] / len;
        y = q[2] / len;
        z = q[3] / len;
        return this;
    }

    private static float[] multiply(Rotation a, Rotation b) {
        // Hamilton product a * b, with w first in the array.
        return new float[]{
                a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z,
                a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
                a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
                a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w};
    }
}
