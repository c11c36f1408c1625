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
 * display frame and rigid bodies, so the reader has to walk the whole file. {@link #flat} writes the
 * render tests' figures instead.
 */
final class PmxWriter {
    float version = 2.0f;
    boolean utf8;
    /**
     * Bytes per vertex or bone index in the header: 1, 2 or 4. A -1 is written as all ones at any
     * size.
     */
    int vertexIndexSize = 4, boneIndexSize = 2;
    /** 0 BDEF1, 1 BDEF2, 2 BDEF4, 3 SDEF, 4 QDEF (2.1). */
    int weightKind = 1;
    /**
     * Extra vec4 UVs per vertex, written after the main UV.
     */
    int additionalUvs = 1;
    int rigidBodies;
    String name = "Model", nameEnglish = "", comment = "";
    final List<String> bones = new ArrayList<>(List.of("センター", "上半身", "頭", "右手首", "左手首"));
    final List<float[]> boxes = new ArrayList<>();
    final List<float[]> colors = new ArrayList<>();
    /** Flat faces (4 vertices each with the face's normal, the whole texture, edge scale 1), red edges, no morphs. */
    boolean flat;
    float edgeSize = 1f;
    /** The first material's texture (a path beside the file), or none. */
    String texture;
    /**
     * Corner indices of an 8-corner box, four per face for six faces. Bits 0, 1 and 2 of a corner
     * pick +x, +y and +z.
     */
    private static final int[] QUADS = {0, 1, 3, 2, 4, 6, 7, 5, 0, 4, 5, 1, 2, 3, 7, 6, 0, 2, 6, 4, 1, 5, 7, 3};
    /** Per face: normal and the two axes its corners (-1, -1), (1, -1), (1, 1), (-1, 1) run along. */
    private static final float[][][] FACES = {
        {{-1, 0, 0}, {0, 0, -1}, {0, 1, 0}}, {{1, 0, 0}, {0, 0, 1}, {0, 1, 0}},
        {{0, 1, 0}, {-1, 0, 0}, {0, 0, -1}}, {{0, -1, 0}, {-1, 0, 0}, {0, 0, 1}},
        {{0, 0, 1}, {-1, 0, 0}, {0, 1, 0}}, {{0, 0, -1}, {1, 0, 0}, {0, 1, 0}}};

    /**
     * The render tests' figure: flat blue boxes (diffuse (0.2, 0.4, 1.0), alpha from an optional
     * seventh box value) with red edges of {@code edgeSize}, the first one textured when
     * {@code texture} is given, one bone "center" at the origin.
     */
    static PmxWriter flat(float edgeSize, String texture, float[]... boxes) {
        PmxWriter w = new PmxWriter();
        w.flat = w.utf8 = true;
        // BDEF1 weights and no extra UVs.
        w.weightKind = w.additionalUvs = 0;
        w.edgeSize = edgeSize;
        w.texture = texture;
        w.name = "TestFigure";
        w.comment = "made by the render tests";
        w.bones.clear();
        w.bones.add("center");
        for (float[] box : boxes) w.box(0.2f, 0.4f, 1f, box);
        return w;
    }

    /**
     * A blue figure 22 units tall with a half-transparent small cube on its right (MMD's -X) that
     * lies in one 3-unit cell, so the decimated mesh drops it; {@code more} boxes follow them.
     */
    static Path figure(Path dir, float[]... more) throws IOException {
        PmxWriter w = flat(100f, null, new float[]{0, 11, 0, 5, 11, 3}, new float[]{-8.5f, 10.5f, 1.5f, 1.2f, 1.2f, 1.2f, 0.5f});
        for (float[] box : more) w.box(0.2f, 0.4f, 1f, box);
        return w.write(dir.resolve("figure.pmx"));
    }

    PmxWriter box(float r, float g, float b, float... box) {
        boxes.add(box);
        colors.add(new float[]{r, g, b});
        return this;
    }

    Path write(Path file) throws IOException {
        Out out = new Out();
        // After the version come 8 header bytes: the text encoding (1 UTF-8, 0 UTF-16LE), the
        // extra UV count, then index sizes for vertices, textures, materials, bones, morphs and
        // rigid bodies.
        out.raw("PMX ".getBytes(StandardCharsets.US_ASCII)).f(version).b(8).b(utf8 ? 1 : 0).b(additionalUvs)
                .b(vertexIndexSize).b(1).b(1).b(boneIndexSize).b(1).b(1);
        out.text(name).text(nameEnglish).text(comment).text("");
        // A flat box needs 24 vertices so that each face carries its own normal; a plain box
        // shares its 8 corners.
        int perBox = flat ? 24 : 8;
        out.i(boxes.size() * perBox);
        for (float[] box : boxes) {
            for (int c = 0; c < perBox; c++) {
                // Box corner c (a sign per axis), or corner c % 4 of flat face c / 4.
                float[] s = {(c & 1) == 0 ? -1 : 1, (c & 2) == 0 ? -1 : 1, (c & 4) == 0 ? -1 : 1}, p = new float[3];
                float[][] face = FACES[c / 4 % 6];
                float[] n = flat ? face[0] : s;
                int c0 = c % 4 == 1 || c % 4 == 2 ? 1 : -1, c1 = c % 4 < 2 ? -1 : 1;
                // Corner 2 of face 1 (+X) has n (1, 0, 0), c0 = 1 along (0, 0, 1) and c1 = 1 along
                // (0, 1, 0), so it lands at centre + (1, 1, 1) times the half extents.
                for (int k = 0; k < 3; k++) p[k] = box[k] + (flat ? n[k] + c0 * face[1][k] + c1 * face[2][k] : s[k]) * box[3 + k];
                // On a flat face v runs from 1 at c1 = -1 to 0 at c1 = 1, so the texture stands
                // upright.
                out.f(p[0]).f(p[1]).f(p[2]).f(n[0]).f(n[1]).f(n[2]).f(flat ? (c0 + 1) / 2f : c / 8f).f(flat ? (1 - c1) / 2f : 0.5f);
                for (int u = 0; u < additionalUvs; u++) out.f(0.25f * c).f(0.5f).f(0).f(0);
                out.b(weightKind);
                // Box m weighs on bone m modulo the bone count.
                int bone = boxes.indexOf(box) % bones.size();
                switch (weightKind) {
                    case 0 -> out.idx(bone, boneIndexSize);
                    case 1 -> out.idx(bone, boneIndexSize).idx(0, boneIndexSize).f(1f);
                    // SDEF is BDEF2 followed by the C, R0 and R1 vectors.
                    case 3 -> out.idx(bone, boneIndexSize).idx(0, boneIndexSize).f(1f).f(0).f(0).f(0).f(0).f(0).f(0).f(0).f(0).f(0);
                    // BDEF4 and QDEF share one layout: four indices with -1 for unused, then four
                    // weights.
                    default -> out.idx(bone, boneIndexSize).idx(0, boneIndexSize).idx(-1, boneIndexSize).idx(-1, boneIndexSize)
                            .f(1f).f(0).f(0).f(0);
                }
                // Edge scale. Since 0.5 + c differs per vertex, the order the reader keeps shows
                // in it.
                out.f(flat ? 1f : 0.5f + c);
            }
        }
        // Index count is 6 faces, 2 triangles each, 3 indices each: 36 per box.
        out.i(boxes.size() * 36);
        for (int m = 0; m < boxes.size(); m++) {
            // A flat face's corners run backwards: the reader swaps the last two indices of each triangle.
            for (int q = 0; q < 24; q += 4) {
                for (int k : new int[]{0, 1, 2, 0, 2, 3}) out.idx(m * perBox + (flat ? q + (4 - k) % 4 : QUADS[q + k]), vertexIndexSize);
            }
        }
        out.i(texture != null ? 1 : 0);
        if (texture != null) out.text(texture);
        out.i(boxes.size());
        for (int m = 0; m < boxes.size(); m++) {
            float[] c = colors.get(m);
            out.text("mat" + m).text("").f(c[0]).f(c[1]).f(c[2]).f(boxes.get(m).length > 6 ? boxes.get(m)[6] : 1f);
            if (flat) {
                // Specular, power, ambient, flags 0x10 (edge), red edge colour and edge size, then
                // texture 0 or none, no sphere, sphere mode 0, own toon, no toon.
                out.f(0.3f).f(0.3f).f(0.3f).f(8f).f(0.2f).f(0.2f).f(0.2f).b(0x10).f(1).f(0).f(0).f(1).f(edgeSize)
                        .b(texture != null && m == 0 ? 0 : -1).b(-1).b(0).b(0).b(-1);
            } else {
                // 0x11 adds double-sided drawing to the edge; the toon is shared toon m % 10.
                out.f(0.1f).f(0.1f).f(0.1f).f(5f).f(0.5f).f(0.5f).f(0.5f).b(0x11).f(0).f(0).f(0).f(1).f(1f).b(-1).b(-1).b(0).b(1).b(m % 10);
            }
            // Empty memo; each material covers the 36 indices of its own box, in order.
            out.text("").i(36);
        }
        out.i(bones.size());
        for (int i = 0; i < bones.size(); i++) {
            // Position (i, 2i, 0) and parent i - 1, so bone 0 has no parent.
            out.text(bones.get(i)).text("").f(i).f(2 * i).f(0).idx(i - 1, boneIndexSize).i(0);
            if (i == 1) {
                // Flags 0x0321 little-endian. Only bone 1 takes this path, so a one-bone figure
                // has no IK.
                out.raw(new byte[]{0x21, 0x03}).idx(0, boneIndexSize).idx(0, boneIndexSize).f(0.5f) // tail bone, inherit, IK
                        .idx(0, boneIndexSize).i(4).f(1f).i(1).idx(0, boneIndexSize).b(1).f(0).f(0).f(0).f(1).f(1).f(1);
            } else {
                // Flags 0: the tail is the offset (0, 1, 0).
                out.raw(new byte[]{0, 0}).f(0).f(1).f(0);
            }
        }
        if (flat) {
            out.i(0).i(0);
        } else {
            out.i(3);
            out.text("v").text("").b(1).b(1).i(1).idx(0, vertexIndexSize).f(0).f(0).f(0);
            out.text("b").text("").b(1).b(2).i(1).idx(0, boneIndexSize).f(0).f(0).f(0).f(0).f(0).f(0).f(1);
            // Material morph: the one-byte material index, then 113 zero bytes for its operation
            // byte and 28 floats.
            out.text("m").text("").b(1).b(8).i(1).b(0).raw(new byte[113]);
            // One special frame with two entries: bone 0, then morph 0 with a one-byte index.
            out.i(1).text("Root").text("").b(1).i(2).b(0).idx(0, boneIndexSize).b(1).b(0);
        }
        out.i(rigidBodies);
        // The 61 bytes cover a rigid body from its group through its physics mode.
        for (int r = 0; r < rigidBodies; r++) out.text("rb" + r).text("").idx(0, boneIndexSize).raw(new byte[61]);
        out.i(0);
        // Versions above 2.05 add a soft body count.
        if (version > 2.05f) out.i(0);
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.write(file, out.toByteArray());
        return file;
    }

    /** Little-endian bytes. */
    private final class Out extends ByteArrayOutputStream {
        /**
         * One buffer is reused, so every write copies its bytes out.
         */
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
            // Sizes 1 and 2 keep the low bytes, so -1 becomes 0xFF or 0xFFFF.
            return size == 1 ? b(value) : size == 2 ? raw(new byte[]{(byte) value, (byte) (value >> 8)}) : i(value);
        }

        Out text(String value) {
            // The length is in bytes, not characters.
            byte[] bytes = value.getBytes(utf8 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE);
            return i(bytes.length).raw(bytes);
        }
    }
}
