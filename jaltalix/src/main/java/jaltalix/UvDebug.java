package jaltalix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Checks of the texture coordinates in uploaded vertex data, switched on by the debug key
 * {@code uv_debug}; {@code uv_debug_interval} (default 60) says every how many uploads to log.
 */
public final class UvDebug {
    /**
     * Each vertex record is 32 bytes. The UV pair is two floats starting at byte 24.
     */
    private static final int STRIDE = 32;
    private static final int UV_OFFSET = 24;

    private UvDebug() {
    }

    public static boolean isEnabled() {
        return DebugLog.isEnabled("uv_debug");
    }

    public static long sampleInterval() {
        try {
            // Values below 1 become 1, so logging never divides by zero. Text that does not parse
            // falls back to 60.
            return Math.max(1L, Long.parseLong(DebugLog.value("uv_debug_interval", "60")));
        } catch (NumberFormatException e) {
            return 60L;
        }
    }

    /** Range of the vertices' UVs and how many are not finite, read from 32-byte records. */
    public static Summary summarize(ByteBuffer vertices, int vertexCount) {
        Summary summary = new Summary();
        if (vertices == null) return summary;
        // The duplicate keeps the caller's buffer position untouched, and it reads the records in
        // native byte order.
        ByteBuffer data = vertices.duplicate().order(ByteOrder.nativeOrder());
        int base = data.position();
        // Only whole records in the remaining bytes are read. For example, 100 bytes hold 3
        // records, so a vertexCount of 5 reads 3.
        int count = Math.min(vertexCount, data.remaining() / STRIDE);
        for (int i = 0; i < count; i++) {
            float u = data.getFloat(base + i * STRIDE + UV_OFFSET);
            float v = data.getFloat(base + i * STRIDE + UV_OFFSET + 4);
            // Non-finite UVs are counted but left out of the ranges.
            if (!Float.isFinite(u) || !Float.isFinite(v)) {
                summary.nonFinite++;
                continue;
            }
            summary.minU = Math.min(summary.minU, u);
            summary.maxU = Math.max(summary.maxU, u);
            summary.minV = Math.min(summary.minV, v);
            summary.maxV = Math.max(summary.maxV, v);
        }
        summary.vertices = count;
        return summary;
    }

    /** UV range of one upload. */
    public static final class Summary {
        int vertices;
        int nonFinite;
        float minU = Float.POSITIVE_INFINITY;
        float maxU = Float.NEGATIVE_INFINITY;
        float minV = Float.POSITIVE_INFINITY;
        float maxV = Float.NEGATIVE_INFINITY;

        public String describe() {
            // With no finite UV (this includes zero vertices), the ranges still hold their
            // infinite start values, so only the counts print.
            if (vertices == nonFinite) return "vertices=" + vertices + " nonFinite=" + nonFinite;
            return String.format(Locale.ROOT, "vertices=%d u=[%.4f, %.4f] v=[%.4f, %.4f] nonFinite=%d",
                    vertices, minU, maxU, minV, maxV, nonFinite);
        }
    }
}
