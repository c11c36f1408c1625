package jaltalix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes PMX files for the model tests: one box per material (x, y, z centre and half extents, in
 * MMD space), every vertex weighted with one kind to the bones, plus a morph of each common kind, a
 * display frame and rigid bodies, so the reader has to walk the whole file.
 */
final class PmxWriter {
    float version = 2.0f;
    boolean utf8;
    int vertexIndexSize = 4, boneIndexSize = 2;
    /** 0 BDEF1, 1 BDEF2, 2 BDEF4, 3 SDEF, 4 QDEF (2.1). */
    int weightKind = 1;
    int additionalUvs = 1;
    int rigidBodies;
    String name = "Model", nameEnglish = "", comment = "";
    final List<String> bones = new ArrayList<>(List.of("センター", "上半身", "頭", "右手首", "左手首"));
    final List<float[]> boxes = new ArrayList<>();
    final List<float[]> colors = new ArrayList<>();

    PmxWriter box(float r, float g, float b, float... box) {
        boxes.add(box);
        colors.add(new float[]{r, g, b});
        return this;
    }

    Path write(Path file) throws IOException {
        Out out = new Out();
        out.raw("PMX ".getBytes(StandardCharsets.US_ASCII)).f(version).b(8).b(utf8 ? 1 : 0).b(additionalUvs)
                .b(vertexIndexSize).b(1).b(1).b(boneIndexSize).b(1).b(1);
        out.text(name).text(nameEnglish).text(comment).text("");
        out.i(boxes.size() * 8);
        for (float[] box : boxes) {
            for (int c = 0; c < 8; c++) {
                float sx = (c & 1) == 0 ? -1 : 1, sy = (c & 2) == 0 ? -1 : 1, sz = (c & 4) == 0 ? -1 : 1;
                out.f(box[0] + sx * box[3]).f(box[1] + sy * box[4]).f(box[2] + sz * box[5]).f(sx).f(sy).f(sz).f(c / 8f).f(0.5f);
                for (int u = 0; u < additionalUvs; u++) out.f(0.25f * c).f(0.5f).f(0).f(0);
                out.b(weightKind);
                int bone = boxes.indexOf(box) % bones.size();
                switch (weightKind) {
                    case 0 -> out.idx(bone, boneIndexSize);
                    case 1 -> out.idx(bone, boneIndexSize).idx(0, boneIndexSize).f(1f);
                    case 3 -> out.idx(bone, boneIndexSize).idx(0, boneIndexSize).f(1f).f(0).f(0).f(0).f(0).f(0).f(0).f(0).f(0).f(0);
                    default -> out.idx(bone, boneIndexSize).idx(0, boneIndexSize).idx(-1, boneIndexSize).idx(-1, boneIndexSize)
                            .f(1f).f(0).f(0).f(0);
                }
                out.f(0.5f + c);
            }
        }
        int[] quads = {0, 1, 3, 2, 4, 6, 7, 5, 0, 4, 5, 1, 2, 3, 7, 6, 0, 2, 6, 4, 1, 5, 7, 3};
        out.i(boxes.size() * 36);
        for (int m = 0; m < boxes.size(); m++) {
            for (int q = 0; q < 24; q += 4) {
                int[] v = {quads[q], quads[q + 1], quads[q + 2], quads[q + 3]};
                for (int k : new int[]{v[0], v[1], v[2], v[0], v[2], v[3]}) out.idx(m * 8 + k, vertexIndexSize);
            }
        }
        out.i(0);
        out.i(boxes.size());
        for (int m = 0; m < boxes.size(); m++) {
            float[] c = colors.get(m);
            out.text("mat" + m).text("").f(c[0]).f(c[1]).f(c[2]).f(1f).f(0.1f).f(0.1f).f(0.1f).f(5f).f(0.5f).f(0.5f).f(0.5f)
                    .b(0x11).f(0).f(0).f(0).f(1).f(1f).b(-1).b(-1).b(0).b(1).b(m % 10).text("").i(36);
        }
        out.i(bones.size());
        for (int i = 0; i < bones.size(); i++) {
            out.text(bones.get(i)).text("").f(i).f(2 * i).f(0).idx(i - 1, boneIndexSize).i(0);
            if (i == 1) {
                out.raw(new byte[]{0x21, 0x03}).idx(0, boneIndexSize).idx(0, boneIndexSize).f(0.5f) // tail bone, inherit, IK
                        .idx(0, boneIndexSize).i(4).f(1f).i(1).idx(0, boneIndexSize).b(1).f(0).f(0).f(0).f(1).f(1).f(1);
            } else {
                out.raw(new byte[]{0, 0}).f(0).f(1).f(0);
            }
        }
        out.i(3);
        out.text("v").text("").b(1).b(1).i(1).idx(0, vertexIndexSize).f(0).f(0).f(0);
        out.text("b").text("").b(1).b(2).i(1).idx(0, boneIndexSize).f(0).f(0).f(0).f(0).f(0).f(0).f(1);
        out.text("m").text("").b(1).b(8).i(1).b(0).raw(new byte[113]);
        out.i(1).text("Root").text("").b(1).i(2).b(0).idx(0, boneIndexSize).b(1).b(0);
        out.i(rigidBodies);
        for (int r = 0; r < rigidBodies; r++) out.text("rb" + r).text("").idx(0, boneIndexSize).raw(new byte[61]);
        out.i(0);
        if (version > 2.05f) out.i(0);
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.write(file, out.toByteArray());
        return file;
    }

    /** Little-endian bytes. */
    private final class Out extends ByteArrayOutputStream {
        private final ByteBuffer scratch = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

        Out raw(byte[] bytes) {
            write(bytes, 0, bytes.length);
            return this;
        }

        Out b(int value) {
            write(value);
            return this;
        }

        Out i(int value) {
            return raw(scratch.clear().putInt(value).array().clone());
        }

        Out f(float value) {
            return raw(scratch.clear().putFloat(value).array().clone());
        }

        Out idx(int value, int size) {
            return size == 1 ? b(value) : size == 2 ? raw(new byte[]{(byte) value, (byte) (value >> 8)}) : i(value);
        }

        Out text(String value) {
            byte[] bytes = value.getBytes(utf8 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE);
            return i(bytes.length).raw(bytes);
        }
    }
}
