/*
 * Checks how the model jobs read and interpret synthetic files that each test writes into its own
 * temporary directory. PmxWriter builds the PMX input and ModelSize reads it back into counts,
 * names, a native pointer and render buffers. TextureManager turns queued image paths into texture
 * ids over several load steps, and ModelCatalog lists the model files under a folder and moves
 * through them. ModelComment derives a title, body and fingerprint from a model's text, while
 * ModelManager.badgeFlags and PbrMaterial.load work from an already read model.
 */
package jaltalix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.lwjgl.opengl.GL11;

/** The rules under the model jobs: PMX reading, textures, the catalog, comment fingerprints and badge bits. */
class ModelRulesTest {
    /**
     * JUnit gives each test method a fresh directory here, so file names can repeat across tests
     * without clashing.
     */
    @TempDir
    Path dir;

    /**
     * Three boxes, one material each; the tests below count 8 vertices and 12 triangles (36
     * indices) per box, so this figure has 24 vertices and 36 triangles.
     */
    private static PmxWriter figure() {
        return new PmxWriter().box(1, 0, 0, 0, 5, 0, 2, 5, 1).box(0, 1, 0, 0, 12, 0, 3, 2, 1).box(0, 0, 1, 0, 16, 0, 2, 2, 2);
    }

    /**
     * The five rows cover index sizes 1, 2 and 4, both text encodings and weight kinds 0 to 4;
     * only the last row uses version 2.1.
     */
    @ParameterizedTest
    @CsvSource({"2.0, false, 1, 1, 0", "2.0, true, 2, 2, 1", "2.0, false, 4, 4, 2", "2.0, true, 2, 1, 3", "2.1, false, 1, 2, 4"})
    void readsEveryIndexSizeWeightKindAndEncoding(float version, boolean utf8, int vertexIndexSize, int boneIndexSize,
            int weightKind) throws IOException {
        PmxWriter w = figure();
        w.version = version;
        w.utf8 = utf8;
        w.vertexIndexSize = vertexIndexSize;
        w.boneIndexSize = boneIndexSize;
        w.weightKind = weightKind;
        w.rigidBodies = 2;
        w.name = "ミク";
        w.comment = "コメント\nline 2";
        ModelSize size = ModelSize.read(w.write(dir.resolve("m.pmx")), 0.08f);

        assertEquals("ミク", size.name);
        assertEquals("コメント\nline 2", size.comment);
        // 24 vertices and 36 triangles are the three boxes of figure() at 8 vertices and 12
        // triangles each.
        assertEquals(24, size.vertexCount);
        assertEquals(36, size.triangleCount);
        assertEquals(List.of("センター", "上半身", "頭", "右手首", "左手首"), size.boneNames);
        // The rigid bodies sit after the morph and display frame sections, so this count is right
        // only if the reader stepped over those sections byte for byte.
        assertEquals(2, size.rigidBodyCount, "morphs and display frames were walked");
        RenderData data = size.peekRenderData();
        assertEquals(0.08f, data.scale);
        // First vertex: MMD (-2, 0, -1) with X mirrored, then normal (1, -1, -1) and uv (0, 0.5).
        ByteBuffer v = data.vertexBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // Each vertex takes 32 bytes, eight floats: position 3, normal 3 and uv 2, so 24 vertices
        // need 768 bytes.
        assertEquals(24 * 32, v.remaining());
        float[] first = new float[8];
        for (int k = 0; k < 8; k++) first[k] = v.getFloat(k * 4);
        assertArrayEquals(new float[]{2, 0, -1, 1, -1, -1, 0, 0.5f}, first);
        // Triangles are reversed: (0, 1, 3) is stored as (0, 3, 1); the third box starts at vertex 16.
        ByteBuffer idx = data.indexBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0, idx.getInt(0));
        assertEquals(3, idx.getInt(4));
        assertEquals(1, idx.getInt(8));
        // Byte offset 72 * 4 is index 72, the first index of the third material, which points at
        // the first vertex of the third box (2 boxes * 8 = 16).
        assertEquals(16, idx.getInt(72 * 4));
        // Each material covers 36 indices, so the starts run 0, 36, 72.
        assertEquals(List.of(0, 36, 72), data.materials.stream().map(m -> m.indexStart).toList());
        PmxMaterial mat = data.materials.get(1);
        assertEquals(0f, mat.diffuseR);
        assertEquals(1f, mat.diffuseG);
        assertEquals(0x11, mat.flags);
        assertEquals(1, mat.toonMode);
        assertEquals(1, mat.toonIndex);
        assertEquals(-1, mat.textureIndex);
        // Bone positions are packed three floats per bone: slots 3 and 4 are bone 1's x and y, (1,
        // 2) with x mirrored to -1.
        assertEquals(-1f, data.bonePositions[3]);
        assertEquals(2f, data.bonePositions[4]);
        // The bones form one chain, each parented to the one before it, with -1 for the root.
        assertArrayEquals(new int[]{-1, 0, 1, 2, 3}, data.boneParents);
        assertEquals(18f, size.modelHeight());
        // The belly height comes out at half the model height here, 9 of 18.
        assertEquals(9f, size.bellyHeight());

        // The edge scales and first additional UV went to the bridge.
        ByteBuffer edges = ByteBuffer.allocate(24 * 4).order(ByteOrder.LITTLE_ENDIAN);
        // Edge scales are one float per vertex, so vertex 3 sits at byte 12; the additional UV is
        // two floats per vertex, putting vertex 3 at byte 24.
        DataFlowBridge.dfCopyEdgeScalesToBuffer(size.pmxPointer, edges, 24);
        assertEquals(3.5f, edges.getFloat(3 * 4));
        ByteBuffer uv1 = ByteBuffer.allocate(24 * 8).order(ByteOrder.LITTLE_ENDIAN);
        DataFlowBridge.dfCopyAdditionalUv1ToBuffer(size.pmxPointer, uv1, 24);
        assertEquals(0.75f, uv1.getFloat(3 * 8));
        assertEquals(0.5f, uv1.getFloat(3 * 8 + 4));
        // Released only after the two bridge copies, which still read through size.pmxPointer.
        size.release();
    }

    @Test
    void oneByteVertexIndicesAreUnsigned() throws IOException {
        PmxWriter w = new PmxWriter();
        w.vertexIndexSize = 1;
        // 20 boxes give 160 vertices, above 127, so a signed one-byte index would turn the high
        // vertex numbers negative.
        for (int b = 0; b < 20; b++) w.box(1, 1, 1, b * 3, 0, 0, 1, 1, 1);
        RenderData data = ModelSize.read(w.write(dir.resolve("wide.pmx")), 1f).takeRenderData();
        // Index 19 * 36 is the first index of box 19, whose first vertex is 19 * 8 = 152.
        assertEquals(152, data.indexBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).getInt(19 * 36 * 4));
    }

    @Test
    void brokenFilesAreRefused() throws IOException {
        // Plain text, so the header check fails before any section is read.
        Path notPmx = Files.writeString(dir.resolve("a.pmx"), "hello world, no model here");
        assertThrows(IOException.class, () -> ModelSize.read(notPmx, 1f));
        byte[] whole = Files.readAllBytes(figure().write(dir.resolve("b.pmx")));
        // Half of a valid file keeps a good header, so the reader has to fail on reaching the cut.
        Path cut = Files.write(dir.resolve("c.pmx"), Arrays.copyOf(whole, whole.length / 2));
        assertThrows(IOException.class, () -> ModelSize.read(cut, 1f));
    }

    @Test
    void texturesLoadInStepsAndUnreadableOnesGiveZero() throws IOException {
        // The game is bootstrapped before any texture is created; the texture ids and formats
        // checked below come from it.
        Main.bootstrap(dir.resolve("game"), 64, 64);
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        // A fresh ARGB image is all zero, fully transparent, so one white pixel still leaves
        // alpha.png with transparency.
        image.setRGB(0, 0, 0xFFFFFFFF);
        ImageIO.write(image, "png", dir.resolve("alpha.png").toFile());
        // Every pixel is overwritten with an opaque colour before the second file is written.
        for (int p = 0; p < 16; p++) image.setRGB(p % 4, p / 4, 0xFF336699);
        // Written with a capital O but queued and looked up as "opaque.png".
        ImageIO.write(image, "png", dir.resolve("Opaque.png").toFile());
        Files.writeString(dir.resolve("face.tga"), "not an image ImageIO reads");
        TextureManager textures = new TextureManager();
        // Four paths with alpha.png twice: the duplicate is queued once, which leaves 3 to load.
        textures.queue(List.of(dir.resolve("alpha.png").toString(), dir.resolve("opaque.png").toString(),
                dir.resolve("face.tga").toString(), dir.resolve("alpha.png").toString()));
        assertEquals(3, textures.remainingTextures());
        // A step of 2 loads two textures, so two steps finish the three.
        textures.loadStep(2);
        assertEquals(1, textures.remainingTextures());
        assertTrue(!textures.isLoadingDone());
        textures.loadStep(2);
        assertTrue(textures.isLoadingDone());
        int alpha = textures.getTexture(dir.resolve("alpha.png").toString());
        int opaque = textures.getTexture(dir.resolve("opaque.png").toString());
        assertTrue(alpha != 0 && opaque != 0 && alpha != opaque, "a name differing in case is found as on Windows");
        // An unreadable file and a missing path both give id 0 rather than an error.
        assertEquals(0, textures.getTexture(dir.resolve("face.tga").toString()));
        assertEquals(0, textures.getTexture(dir.resolve("missing.png").toString()));
        // Only the image that really holds alpha is marked transparent.
        assertEquals(Set.of(alpha), textures.transparentTextures);
        // The shared toon textures are counted by distinct nonzero ids: 11 were created.
        assertEquals(11, Arrays.stream(textures.sharedToonTextures).filter(id -> id != 0).distinct().count());
        assertEquals(GL11.GL_RGBA8, TextureInfo.formatOf(alpha));
        textures.release();
        // After release the id no longer reports a format.
        assertEquals(0, TextureInfo.formatOf(alpha));
    }

    @Test
    void catalogSortsWrapsAndMatchesPaths() throws IOException {
        Path repo = dir.resolve("repo");
        // The extension is matched regardless of case (alice.PMX counts), readme.txt is skipped,
        // and the entries sort by base name ignoring case: alice, Bob, Carol.
        for (String p : new String[]{"b/Bob.pmx", "a/alice.PMX", "Carol.pmx", "c/readme.txt"}) {
            Files.createDirectories(repo.resolve(p).getParent());
            Files.writeString(repo.resolve(p), "");
        }
        // The current path b/Bob.pmx becomes index 1 in that sorted order.
        ModelCatalog catalog = ModelCatalog.load(repo.resolve("b/Bob.pmx"), repo, null);
        assertEquals(List.of("alice", "Bob", "Carol"), catalog.entries.stream().map(e -> e.name).toList());
        assertEquals(1, catalog.index);
        catalog.index = 2;
        // Neighbours wrap around: from index 2, +1 goes to 0 and -1 to 1.
        assertEquals("alice", catalog.neighbor(1).name);
        assertEquals("Bob", catalog.neighbor(-1).name);
        // An offset of 4 from index 2 lands on (2 + 4) mod 3 = 0, alice.
        assertEquals(repo.resolve("a/alice.PMX").toString(), catalog.neighborPath(repo, 4));
        // resolvePath gives the full path of the entry at the current index, here Carol.
        assertEquals(repo.resolve("Carol.pmx").toString(), catalog.resolvePath(repo));

        catalog.syncIndex(Path.of("A/ALICE.pmx"));
        assertEquals(0, catalog.index, "a path relative to the repo, case aside");
        catalog.syncIndex(dir.resolve("elsewhere/Bob.pmx"));
        assertEquals(0, catalog.index, "a model outside the repo leaves the index");
        // With no current path, the fallback string picks the entry.
        assertEquals(2, ModelCatalog.load(null, repo, repo.resolve("Carol.pmx").toString()).index, "fallback");
        // A current path that is not in the catalog leaves the index at 0.
        assertEquals(0, ModelCatalog.load(dir.resolve("nope.pmx"), repo, null).index);

        // A missing folder gives an empty catalog whose current entry and path are null.
        ModelCatalog empty = ModelCatalog.load(null, dir.resolve("missing"), null);
        assertEquals(0, empty.size());
        assertNull(empty.current());
        assertNull(empty.resolvePath(repo));
    }

    @Test
    void commentFingerprintsFollowTitleAndBody() throws IOException {
        PmxWriter w = figure();
        w.name = "Alice";
        // Surrounding spaces are trimmed from the body, but the inner CRLF is kept as written.
        w.comment = "  Alice by A.\r\nDo not redistribute.  ";
        ModelComment alice = ModelComment.parse(w.write(dir.resolve("Alice.pmx")).toString());
        assertEquals("Alice", alice.title);
        assertEquals("Alice by A.\r\nDo not redistribute.", alice.body);
        // The subline is the model's file name.
        assertEquals("Alice.pmx", alice.subline());
        assertEquals(64, alice.fingerprint().length());

        // The same name and text written again as UTF-8 into another folder.
        w.utf8 = true;
        ModelComment same = ModelComment.parse(w.write(dir.resolve("utf8/Alice.pmx")).toString());
        assertEquals(alice.fingerprint(), same.fingerprint(), "the text counts, not its encoding or file");
        w.comment = "Alice by A.\nRedistribution allowed.";
        assertNotEquals(alice.fingerprint(), ModelComment.parse(w.write(dir.resolve("v2/Alice.pmx")).toString()).fingerprint());

        // A blank Japanese name with an English name set.
        w.name = "";
        w.nameEnglish = "Figure";
        assertEquals("Figure", ModelComment.parse(w.write(dir.resolve("en.pmx")).toString()).title,
                "the English name stands in for a blank one");
        w.name = "Alice";
        // A comment of only whitespace.
        w.comment = " ";
        ModelComment none = ModelComment.parse(w.write(dir.resolve("none.pmx")).toString());
        assertTrue(none.title.isBlank() && none.body.isBlank(), "without a comment there is nothing to agree to");
        // A file that cannot be read gives blank title and body instead of an exception.
        ModelComment unreadable = ModelComment.parse(dir.resolve("missing.pmx").toString());
        assertTrue(unreadable.title.isBlank() && unreadable.body.isBlank());
    }

    @Test
    void badgeBitsComeFromBonesWeightsRigidBodiesAndPbrFile() throws IOException {
        PmxWriter w = figure();
        w.rigidBodies = 1;
        ModelSize full = ModelSize.read(w.write(dir.resolve("full.pmx")), 1f);
        // The full figure sets the four low bits; bit 16 is added only when the second argument is
        // true.
        assertEquals(1 | 2 | 4 | 8, ModelManager.badgeFlags(full, false));
        assertEquals(1 | 2 | 4 | 8 | 16, ModelManager.badgeFlags(full, true));

        PmxWriter bare = new PmxWriter().box(1, 1, 1, 0, 0, 0, 1, 1, 1).box(1, 1, 1, 0, 3, 0, 1, 1, 1);
        // Slot 3 of the default bone list is 右手首; renaming it leaves 左手首 as the only wrist.
        bare.bones.set(3, "右手");
        ModelSize partial = ModelSize.read(bare.write(dir.resolve("bare.pmx")), 1f);
        assertEquals(1, ModelManager.badgeFlags(partial, false), "no rigid body, 頭 unweighted, one wrist");

        Path pbrDir = Files.createDirectories(dir.resolve("pbr"));
        // The JSON is keyed by material name; the value decodes to tex, a backslash and n.png,
        // which is expected to resolve as tex/n.png next to the model.
        Files.writeString(pbrDir.resolve("full.json"), "{\"mat1\": {\"roughness\": 0.2, \"normalMap\": \"tex\\\\n.png\"}}");
        // The settings are found by the model's base name (full.json) and come back as one entry
        // per material, null where a material has none.
        List<PbrMaterial> pbr = PbrMaterial.load(pbrDir, dir.resolve("full.pmx"), full.peekRenderData().materials);
        assertNull(pbr.get(0));
        assertEquals(0.2f, pbr.get(1).roughness);
        assertEquals(1f, pbr.get(1).normalScale, "unnamed fields keep their defaults");
        assertEquals(dir.resolve("tex/n.png").toString(), pbr.get(1).normalMap);
        // Without a bare.json the whole result is null.
        assertNull(PbrMaterial.load(pbrDir, dir.resolve("bare.pmx"), partial.peekRenderData().materials));
    }
}
