package jaltalix;

import java.util.Arrays;

/**
 * The physics debug overlay of one model: its GL renderer and the last decoded debug and
 * trajectory data, decoded again only when the published source or frame id changes.
 *
 * <p>Sources published in the frame context: {@code debugDraw} is a float[] of line segments,
 * seven floats per vertex (x, y, z, r, g, b, a), two vertices per segment; {@code trajectoryDraw}
 * is a float[] of positions (x, y, z), drawn as a path with a point at each position.
 */
public final class PhysicsDebugState {
    private static final float[] TRAJECTORY_COLOR = {1.0F, 0.85F, 0.1F, 1.0F};

    public PhysicsDebugRenderer renderer;
    /**
     * MIN_VALUE means the first call always decodes.
     */
    public int lastFrameId = Integer.MIN_VALUE;
    public int lastTrajectoryFrameId = Integer.MIN_VALUE;
    public Object debugSource;
    public Object trajectorySource;
    public DebugDrawData debugData;
    public DebugDrawData trajectoryData;

    public DebugDrawData decode(Object source, int frameId, boolean trajectory) {
        if (trajectory) {
            // Sources are compared by identity, so an array changed in place under the same frame
            // id is not decoded again; a negative frame id decodes on every call.
            if (source != trajectorySource || frameId != lastTrajectoryFrameId || frameId < 0) {
                trajectorySource = source;
                lastTrajectoryFrameId = frameId;
                // A source that is not a float[] caches null.
                trajectoryData = source instanceof float[] positions ? decodeTrajectory(positions) : null;
            }
            return trajectoryData;
        }
        if (source != debugSource || frameId != lastFrameId || frameId < 0) {
            debugSource = source;
            lastFrameId = frameId;
            debugData = source instanceof float[] segments ? decodeSegments(segments) : null;
        }
        return debugData;
    }

    /** Whole segments only: a trailing partial vertex or a lone vertex is dropped. */
    private static DebugDrawData decodeSegments(float[] segments) {
        int segmentFloats = 2 * DebugDrawData.FLOATS_PER_VERTEX;
        // Example: 14 floats per segment, so 30 floats keep 28, which is one segment.
        int usable = segments.length / segmentFloats * segmentFloats;
        // The copy keeps the decoded data apart from the published array.
        return new DebugDrawData(Arrays.copyOf(segments, usable), new float[0]);
    }

    private static DebugDrawData decodeTrajectory(float[] positions) {
        // Trailing 1 or 2 floats are ignored; n positions give n points and n-1 segments, and a
        // single position gives a point with no line.
        int count = positions.length / 3;
        float[] points = new float[count * DebugDrawData.FLOATS_PER_VERTEX];
        float[] lines = new float[Math.max(0, count - 1) * 2 * DebugDrawData.FLOATS_PER_VERTEX];
        for (int i = 0; i < count; i++) {
            putVertex(points, i, positions, i);
            if (i > 0) {
                putVertex(lines, 2 * (i - 1), positions, i - 1);
                putVertex(lines, 2 * (i - 1) + 1, positions, i);
            }
        }
        return new DebugDrawData(lines, points);
    }

    private static void putVertex(float[] dst, int vertex, float[] positions, int position) {
        int o = vertex * DebugDrawData.FLOATS_PER_VERTEX;
        System.arraycopy(positions, position * 3, dst, o, 3);
        System.arraycopy(TRAJECTORY_COLOR, 0, dst, o + 3, 4);
    }
}
