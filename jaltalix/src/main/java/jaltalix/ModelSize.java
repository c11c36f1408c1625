/*
 * Reads a PMX file into a little-endian buffer and walks its sections in file order, keeping what
 * the previews and renderer use: an interleaved vertex buffer, a reversed-winding index buffer,
 * resolved texture paths, materials, and bone names, positions and parents. It also records
 * counts, bounds and the bones that carry weight. Morphs, display frames and the optional bone
 * fields are parsed only to move the position forward. The per-vertex edge scales and first
 * additional UV go to a native handle created last, which release frees, while takeRenderData
 * hands the render data to a single consumer.
 */
package jaltalix;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * A PMX model (2.0 or 2.1) read by our own code: its render data, its extent and counts, and the
 * native handle that holds its per-vertex edge scales and first additional UV.
 */
public final class ModelSize {
    /**
     * Native handle from dfPmxCreate; release resets it to 0, so a second release does nothing.
     */
    public long pmxPointer;
    public int vertexCount;
    public final Path path;
    public String name = "";
    public String comment = "";
    public int triangleCount;
    public int materialCount;
    public int rigidBodyCount;
    /**
     * Indexed like weightedBones: bit i of weightedBones refers to boneNames.get(i), which
     * badgeFlags relies on.
     */
    public List<String> boneNames = List.of();
    /** Bones that some vertex is weighted to. */
    public final BitSet weightedBones = new BitSet();
    /** Extent in model units: min x, y, z then max x, y, z. */
    public final float[] bounds = new float[6];
    /**
     * Set by parse and cleared by takeRenderData, after which peekRenderData also returns null.
     */
    private RenderData renderData;

    private ModelSize(Path path) {
        this.path = path;
    }

    public RenderData peekRenderData() {
        return renderData;
    }

    /** Hands the render data over once; later calls give null. */
    public RenderData takeRenderData() {
        RenderData data = renderData;
        renderData = null;
        return data;
    }

    /** Largest extent of the model (height, width or depth). */
    public float width() {
        // Takes the largest of the three axis extents, e.g. height 20, width 8 and depth 4 give
        // 20.
        return Math.max(modelHeight(), Math.max(bounds[3] - bounds[0], bounds[5] - bounds[2]));
    }

    /** Height the preview camera looks at: the middle of the model. */
    public float height() {
        return bellyHeight();
    }

    public float modelHeight() {
        // Y extent; a model with no vertices has all bounds at 0, so this is 0.
        return bounds[4] - bounds[1];
    }

    public float bellyHeight() {
        // Midpoint of min and max Y, e.g. min 0 and max 20 give 10.
        return (bounds[1] + bounds[4]) * 0.5f;
    }

    /** Frees the native handle. */
    public void release() {
        if (pmxPointer != 0L) {
            DataFlowBridge.dfPmxDestroy(pmxPointer);
            pmxPointer = 0L;
        }
    }

    /**
     * Reads a PMX file. Positions and normals have X negated and triangles reversed, so the model
     * keeps MMD's facing (-Z) in the right-handed GL space with counter-clockwise front faces.
     */
    public static ModelSize read(Path file, float scale) throws IOException {
        // The whole file is read into an array-backed buffer, which text() needs because it
        // decodes straight from in.array().
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
        try {
            return parse(file, in, scale);
        } catch (BufferUnderflowException | IllegalArgumentException | IndexOutOfBoundsException e) {
            throw new IOException("Broken PMX file " + file + ": " + e, e);
        }
    }

    private static ModelSize parse(Path file, ByteBuffer in, float scale) throws IOException {
        // Nine bytes cover the signature int, the version float and the globals count byte.
        if (in.remaining() < 9 || in.getInt() != 0x20584D50) throw new IOException("Not a PMX file: " + file);
        float version = in.getFloat();
        // Allows float tolerance around 2.0 and 2.1, e.g. 2.1f passes and 1.0f is rejected.
        if (version < 1.95f || version > 2.15f) throw new IOException("Unsupported PMX version " + version);
        int globals = in.get();
        // At least 8 bytes, so g[0] to g[7] can always be read even when the file declares fewer
        // globals; the missing ones read as 0.
        byte[] g = new byte[Math.max(8, globals)];
        in.get(g, 0, globals);
        Charset cs = g[0] == 1 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE;
        int uvCount = g[1];
        int vSize = g[2], tSize = g[3], mSize = g[4], bSize = g[5], morphSize = g[6], rSize = g[7];

        ModelSize size = new ModelSize(file);
        RenderData data = new RenderData();
        data.scale = scale;
        // The name and comment are kept, and the second and fourth strings are read only to skip
        // them.
        data.name = size.name = text(in, cs);
        text(in, cs);
        data.comment = size.comment = text(in, cs);
        text(in, cs);

        int vertexCount = in.getInt();
        // Each vertex takes 32 bytes: position, normal and UV as 3, 3 and 2 floats, in that order.
        ByteBuffer vertices = ByteBuffer.allocateDirect(vertexCount * 32).order(ByteOrder.LITTLE_ENDIAN);
        float[] edgeScales = new float[vertexCount];
        float[] uv1 = uvCount > 0 ? new float[vertexCount * 2] : null;
        float[] b = size.bounds;
        // Bounds start at the float extremes so the first vertex sets them; with no vertices they
        // stay 0 instead of becoming infinite.
        b[0] = b[1] = b[2] = vertexCount > 0 ? Float.MAX_VALUE : 0f;
        b[3] = b[4] = b[5] = vertexCount > 0 ? -Float.MAX_VALUE : 0f;
        for (int v = 0; v < vertexCount; v++) {
            float x = -in.getFloat(), y = in.getFloat(), z = in.getFloat();
            vertices.putFloat(x).putFloat(y).putFloat(z);
            vertices.putFloat(-in.getFloat()).putFloat(in.getFloat()).putFloat(in.getFloat());
            vertices.putFloat(in.getFloat()).putFloat(in.getFloat());
            b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y); b[2] = Math.min(b[2], z);
            b[3] = Math.max(b[3], x); b[4] = Math.max(b[4], y); b[5] = Math.max(b[5], z);
            // Each additional UV has four floats; only the first UV's x and y go into uv1, and the
            // rest are consumed and dropped.
            for (int u = 0; u < uvCount; u++) {
                float ux = in.getFloat(), uy = in.getFloat();
                in.getFloat();
                in.getFloat();
                if (u == 0) {
                    uv1[v * 2] = ux;
                    uv1[v * 2 + 1] = uy;
                }
            }
            // Every weight kind starts with bone indices of bSize bytes. weight() marks only
            // positive weights, so kind 1 with w = 1.0 marks b0 but not b1.
            int kind = in.get();
            switch (kind) {
                case 0 -> size.weight(index(in, bSize), 1f);
                case 1 -> {
                    int b0 = index(in, bSize), b1 = index(in, bSize);
                    float w = in.getFloat();
                    size.weight(b0, w);
                    size.weight(b1, 1f - w);
                }
                case 2, 4 -> {
                    int[] bones = {index(in, bSize), index(in, bSize), index(in, bSize), index(in, bSize)};
                    for (int bone : bones) size.weight(bone, in.getFloat());
                }
                case 3 -> {
                    int b0 = index(in, bSize), b1 = index(in, bSize);
                    float w = in.getFloat();
                    size.weight(b0, w);
                    size.weight(b1, 1f - w);
                    // Kind 3 has 36 more bytes after its bones and weight, which are skipped here.
                    skip(in, 36);
                }
                default -> throw new IOException("Unknown vertex weight kind " + kind + " at vertex " + v);
            }
            // The edge scale follows every vertex, whatever its weight kind.
            edgeScales[v] = in.getFloat();
        }
        vertices.flip();

        int indexCount = in.getInt();
        ByteBuffer indices = ByteBuffer.allocateDirect(indexCount * 4).order(ByteOrder.LITTLE_ENDIAN);
        int[] tri = new int[3];
        // Indices are collected in triples, and each finished triangle is written as 0, 2, 1 to
        // reverse the winding for the mirrored X, e.g. 5, 6, 7 is stored as 5, 7, 6. A trailing
        // incomplete triple is never written.
        for (int i = 0; i < indexCount; i++) {
            tri[i % 3] = vertexIndex(in, vSize);
            if (i % 3 == 2) indices.putInt(tri[0]).putInt(tri[2]).putInt(tri[1]);
        }
        indices.flip();

        int textureCount = in.getInt();
        List<String> textures = new ArrayList<>(textureCount);
        // Paths are resolved against the model file's folder after backslashes become slashes,
        // e.g. tex\a.png beside /m/x.pmx becomes /m/tex/a.png.
        Path dir = file.toAbsolutePath().getParent();
        for (int i = 0; i < textureCount; i++) {
            textures.add(dir.resolve(text(in, cs).replace('\\', '/')).normalize().toString());
        }

        int materialCount = in.getInt();
        List<PmxMaterial> materials = new ArrayList<>(materialCount);
        // indexStart is the running sum of earlier indexCounts, so materials cover consecutive
        // index ranges in file order, e.g. counts 30 and 12 give starts 0 and 30.
        int start = 0;
        for (int i = 0; i < materialCount; i++) {
            PmxMaterial m = new PmxMaterial();
            m.name = text(in, cs);
            m.nameEnglish = text(in, cs);
            m.diffuseR = in.getFloat(); m.diffuseG = in.getFloat(); m.diffuseB = in.getFloat(); m.diffuseA = in.getFloat();
            m.specularR = in.getFloat(); m.specularG = in.getFloat(); m.specularB = in.getFloat();
            m.specularPower = in.getFloat();
            m.ambientR = in.getFloat(); m.ambientG = in.getFloat(); m.ambientB = in.getFloat();
            m.flags = in.get() & 0xFF;
            m.edgeR = in.getFloat(); m.edgeG = in.getFloat(); m.edgeB = in.getFloat(); m.edgeA = in.getFloat();
            m.edgeSize = in.getFloat();
            m.textureIndex = index(in, tSize);
            m.sphereIndex = index(in, tSize);
            m.sphereMode = in.get();
            m.toonMode = in.get();
            // Toon mode 1 stores a single byte here; any other mode stores a texture index of
            // tSize bytes.
            m.toonIndex = m.toonMode == 1 ? in.get() : index(in, tSize);
            m.groupPath = text(in, cs).replace('\\', '/');
            m.indexCount = in.getInt();
            m.indexStart = start;
            start += m.indexCount;
            materials.add(m);
        }

        int boneCount = in.getInt();
        List<String> boneNames = new ArrayList<>(boneCount);
        float[] bonePositions = new float[boneCount * 3];
        int[] boneParents = new int[boneCount];
        for (int i = 0; i < boneCount; i++) {
            boneNames.add(text(in, cs));
            text(in, cs);
            bonePositions[i * 3] = -in.getFloat();
            bonePositions[i * 3 + 1] = in.getFloat();
            bonePositions[i * 3 + 2] = in.getFloat();
            boneParents[i] = index(in, bSize);
            // After the parent, an int is skipped and the flags are read, then each set flag adds
            // its own field in this order. These skips must match the file exactly, or every later
            // section is misread.
            in.getInt();
            int flags = in.getShort() & 0xFFFF;
            if ((flags & 0x0001) != 0) index(in, bSize); else skip(in, 12);
            if ((flags & 0x0300) != 0) { index(in, bSize); in.getFloat(); }
            if ((flags & 0x0400) != 0) skip(in, 12);
            if ((flags & 0x0800) != 0) skip(in, 24);
            if ((flags & 0x2000) != 0) in.getInt();
            // With this bit set, the code reads a bone index and 8 bytes, then a counted list of
            // links. Each link is a bone index and a byte, and a nonzero byte adds 24 more bytes.
            if ((flags & 0x0020) != 0) {
                index(in, bSize);
                skip(in, 8);
                int links = in.getInt();
                for (int l = 0; l < links; l++) {
                    index(in, bSize);
                    if (in.get() != 0) skip(in, 24);
                }
            }
        }

        // Morphs and frames are walked only to reach the rigid body count, and the size of each
        // offset depends on the morph kind.
        int morphCount = in.getInt();
        for (int i = 0; i < morphCount; i++) {
            text(in, cs);
            text(in, cs);
            in.get();
            int kind = in.get();
            int offsets = in.getInt();
            for (int o = 0; o < offsets; o++) {
                switch (kind) {
                    case 0, 9 -> { index(in, morphSize); in.getFloat(); }
                    case 1 -> { vertexIndex(in, vSize); skip(in, 12); }
                    case 2 -> { index(in, bSize); skip(in, 28); }
                    case 3, 4, 5, 6, 7 -> { vertexIndex(in, vSize); skip(in, 16); }
                    case 8 -> { index(in, mSize); skip(in, 113); }
                    case 10 -> { index(in, rSize); skip(in, 25); }
                    default -> throw new IOException("Unknown morph kind " + kind);
                }
            }
        }
        int frameCount = in.getInt();
        for (int i = 0; i < frameCount; i++) {
            text(in, cs);
            text(in, cs);
            in.get();
            int items = in.getInt();
            for (int t = 0; t < items; t++) {
                // Each item's leading byte picks the index width: bSize when it is 0, morphSize
                // otherwise.
                index(in, in.get() == 0 ? bSize : morphSize);
            }
        }
        // Only the rigid body count is read, and nothing after it.
        size.rigidBodyCount = in.getInt();

        size.vertexCount = data.vertexCount = vertexCount;
        size.triangleCount = indexCount / 3;
        size.materialCount = materialCount;
        size.boneNames = boneNames;
        data.vertexBuffer = vertices;
        data.indexBuffer = indices;
        data.texturePaths = textures;
        data.materials = materials;
        data.boneNames = boneNames;
        data.bonePositions = bonePositions;
        data.boneParents = boneParents;
        size.renderData = data;
        // The handle is created after every read has succeeded, so a parse error never allocates
        // one. uv1 is null when the file has no additional UVs.
        size.pmxPointer = DataFlowBridge.dfPmxCreate(vertexCount, edgeScales, uv1);
        return size;
    }

    private void weight(int bone, float w) {
        // Negative bone indices and non-positive weights leave the set unchanged.
        if (bone >= 0 && w > 0f) weightedBones.set(bone);
    }

    private static void skip(ByteBuffer in, int n) {
        // Moving past the limit throws IllegalArgumentException, which read reports as a broken
        // file.
        in.position(in.position() + n);
    }

    private static String text(ByteBuffer in, Charset cs) {
        int len = in.getInt();
        // The length is checked before decoding, so a corrupt length fails here instead of reading
        // past the data.
        if (len < 0 || len > in.remaining()) throw new IllegalArgumentException("text length " + len);
        String s = new String(in.array(), in.position(), len, cs);
        skip(in, len);
        return s;
    }

    /** Bone, texture, material, morph and rigid body indices are signed. */
    private static int index(ByteBuffer in, int size) {
        return switch (size) {
            // Sign-extended, so the byte 0xFF gives -1.
            case 1 -> in.get();
            case 2 -> in.getShort();
            default -> in.getInt();
        };
    }

    /** Vertex indices of size 1 and 2 are unsigned. */
    private static int vertexIndex(ByteBuffer in, int size) {
        return switch (size) {
            // Masked, so the byte 0xFF gives 255.
            case 1 -> in.get() & 0xFF;
            case 2 -> in.getShort() & 0xFFFF;
            default -> in.getInt();
        };
    }
}
