package jaltalix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes small PMX 2.0 files for the render tests: one box per material (untextured unless a
 * texture is given), edges on (red), one bone. Boxes are given in GL space (x, y, z centre, then
 * half extents, then an optional diffuse alpha); the file keeps MMD's handedness, which the
 * reader mirrors back.
 */
final class TestPmx {
    private static final float[][][] FACES = {
        {{1, 0, 0}, {0, 0, -1}, {0, 1, 0}}, {{-1, 0, 0}, {0, 0, 1}, {0, 1, 0}},
        {{0, 1, 0}, {1, 0, 0}, {0, 0, -1}}, {{0, -1, 0}, {1, 0, 0}, {0, 0, 1}},
        {{0, 0, 1}, {1, 0, 0}, {0, 1, 0}}, {{0, 0, -1}, {-1, 0, 0}, {0, 1, 0}}};
    private static final int[][] CORNERS = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};

    private TestPmx() {
    }

    /**
     * A blue figure 22 units tall with a half-transparent small cube beside it that lies in one
     * 3-unit cell, so the decimated mesh drops it.
     */
    static Path figure(Path dir) throws IOException {
        return write(dir.resolve("figure.pmx"), 100f, new float[]{0, 11, 0, 5, 11, 3}, new float[]{8.5f, 10.5f, 1.5f, 1.2f, 1.2f, 1.2f, 0.5f});
    }

    static Path write(Path file, float edgeSize, float[]... boxes) throws IOException {
        return write(file, edgeSize, null, boxes);
    }

    /** As above; the first material uses {@code texture} (a path beside the file) when it is given. */
    static Path write(Path file, float edgeSize, String texture, float[]... boxes) throws IOException {
        return write(file, edgeSize, texture, new String[]{"center"}, new float[3], boxes);
    }

    /** As above with named bones (parent -1) at the given GL-space positions (three floats each). */
    static Path write(Path file, float edgeSize, String texture, String[] bones, float[] bonePositions, float[]... boxes)
            throws IOException {
        Bytes out = new Bytes();
        out.raw("PMX ".getBytes(StandardCharsets.US_ASCII)).f(2.0f).b(8).b(1).b(0).b(4).b(4).b(4).b(4).b(4).b(4);
        out.text("TestFigure").text("").text("made by the render tests").text("");
        out.i(boxes.length * 24);
        for (float[] box : boxes) {
            for (float[][] face : FACES) {
                for (int[] c : CORNERS) {
                    float[] p = new float[3];
                    for (int k = 0; k < 3; k++) {
                        p[k] = box[k] + (face[0][k] + c[0] * face[1][k] + c[1] * face[2][k]) * box[3 + k];
                    }
                    out.f(-p[0]).f(p[1]).f(p[2]).f(-face[0][0]).f(face[0][1]).f(face[0][2]);
                    out.f((c[0] + 1) / 2f).f((1 - c[1]) / 2f).b(0).i(0).f(1f);
                }
            }
        }
        out.i(boxes.length * 36);
        for (int q = 0; q < boxes.length * 6; q++) {
            int v = q * 4;
            // The reader swaps the last two indices of each triangle.
            out.i(v).i(v + 2).i(v + 1).i(v).i(v + 3).i(v + 2);
        }
        out.i(texture != null ? 1 : 0);
        if (texture != null) {
            out.text(texture);
        }
        out.i(boxes.length);
        for (int m = 0; m < boxes.length; m++) {
            out.text("box" + m).text("").f(0.2f).f(0.4f).f(1f).f(boxes[m].length > 6 ? boxes[m][6] : 1f).f(0.3f).f(0.3f).f(0.3f).f(8f);
            out.f(0.2f).f(0.2f).f(0.2f).b(0x10).f(1f).f(0f).f(0f).f(1f).f(edgeSize);
            out.i(texture != null && m == 0 ? 0 : -1).i(-1).b(0).b(0).i(-1).text("").i(36);
        }
        out.i(bones.length);
        for (int b = 0; b < bones.length; b++) {
            out.text(bones[b]).text("").f(-bonePositions[b * 3]).f(bonePositions[b * 3 + 1]).f(bonePositions[b * 3 + 2]);
            out.i(-1).i(0).raw(new byte[]{0, 0}).f(0).f(1).f(0);
        }
        out.i(0).i(0).i(0).i(0);
        Files.createDirectories(file.getParent());
        Files.write(file, out.toByteArray());
        return file;
    }

    /** Little-endian PMX writer; text is UTF-8 with an int length. */
    private static final class Bytes extends ByteArrayOutputStream {
        private final ByteBuffer scratch = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

        Bytes raw(byte[] bytes) {
            write(bytes, 0, bytes.length);
            return this;
        }

        Bytes b(int value) {
            write(value);
            return this;
        }

        Bytes i(int value) {
            return raw(scratch.clear().putInt(value).array().clone());
        }

        Bytes f(float value) {
            return raw(scratch.clear().putFloat(value).array().clone());
        }

        Bytes text(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            return i(bytes.length).raw(bytes);
        }
    }
}
