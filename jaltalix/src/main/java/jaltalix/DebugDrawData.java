package jaltalix;

/**
 * Decoded physics debug geometry: line segments and points, each vertex seven floats
 * (x, y, z, r, g, b, a) in the model's world-unit space around the entity origin.
 */
public final class DebugDrawData {
    static final int FLOATS_PER_VERTEX = 7;

    final float[] lines;
    final float[] points;

    DebugDrawData(float[] lines, float[] points) {
        this.lines = lines;
        this.points = points;
    }

    int lineVertexCount() {
        return lines.length / FLOATS_PER_VERTEX;
    }

    int pointVertexCount() {
        return points.length / FLOATS_PER_VERTEX;
    }

    public boolean hasContent() {
        // A lone line vertex cannot form a segment, so lines need at least two. A length that is
        // not a multiple of seven loses its trailing floats; for example, 15 floats count as 2
        // vertices.
        return lineVertexCount() >= 2 || pointVertexCount() > 0;
    }
}
