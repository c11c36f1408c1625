package jaltalix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * The textures of one model (files beside it, loaded in steps on the render thread), the shared
 * toon textures and the rain texture. All calls need the GL context.
 */
public final class TextureManager extends RenderLayer {
    /** Shared toons by one-based number: [0] is the plain white toon, [1..10] are toon01..toon10. */
    public final int[] sharedToonTextures = new int[11];
    /** Ids of loaded textures that have pixels with alpha below 250. */
    public final Set<Integer> transparentTextures = new HashSet<>();

    /**
     * Path to texture id. A failed load is stored as 0, so it is not retried until
     * clearMaterialTextures.
     */
    private final Map<String, Integer> loaded = new HashMap<>();
    private final Deque<String> pending = new ArrayDeque<>();
    /**
     * Static and shared by every manager; release never deletes it.
     */
    private static int sharedRainTexture;

    /** Shadow colours (RGB) at the dark end of toon01..toon10; the lit end is white. */
    private static final int[] TOON_SHADES = {0xCDCDCD, 0xF2D4D4, 0xB4B4B4, 0xF6E3C7, 0xE2C7B2,
            0xC7D7E8, 0xD8D8E8, 0xE8D0B8, 0xBFC9BF, 0xE3E3E3};

    /**
     * Needs the GL context, since it uploads the toons and may make the rain texture.
     */
    public TextureManager() {
        for (int i = 0; i < sharedToonTextures.length; i++) {
            sharedToonTextures[i] = makeToon(i == 0 ? 0xFFFFFF : TOON_SHADES[i - 1]);
        }
        rainTexture = loadRainTexture();
    }

    /** Puts texture files in line for loadStep; files already loaded or in line are skipped. */
    public void queue(Collection<String> paths) {
        for (String path : paths) {
            // Null paths are ignored. The pending check scans the whole queue.
            if (path != null && !loaded.containsKey(path) && !pending.contains(path)) pending.add(path);
        }
    }

    /** Loads up to {@code budget} queued textures (at least one). */
    public void loadStep(int budget) {
        // A budget of zero or less still loads one texture, so loading always moves forward.
        for (int n = Math.max(1, budget); n > 0 && !pending.isEmpty(); n--) {
            getTexture(pending.poll());
        }
    }

    public boolean isLoadingDone() {
        return pending.isEmpty();
    }

    public int remainingTextures() {
        return pending.size();
    }

    /** The GL texture of an image file, loaded on first use; 0 when it does not load. */
    public int getTexture(String path) {
        if (path == null || path.isBlank()) return 0;
        Integer id = loaded.get(path);
        if (id == null) {
            // The result is stored even when it is 0, and the path leaves the queue whether or not
            // it was there.
            id = load(path);
            loaded.put(path, id);
            pending.remove(path);
        }
        return id;
    }

    /** Forgets the textures that failed to load, so the next material build tries them again. */
    public void clearMaterialTextures() {
        loaded.values().removeIf(id -> id == 0);
    }

    public void release() {
        for (int id : loaded.values()) delete(id);
        for (int id : sharedToonTextures) delete(id);
        loaded.clear();
        pending.clear();
        transparentTextures.clear();
        Arrays.fill(sharedToonTextures, 0);
    }

    /** A shared 64x64 texture of faint rain streaks, made once. */
    public static int loadRainTexture() {
        // Remade when missing or when its id is no longer a texture in this context.
        if (sharedRainTexture == 0 || !GL11.glIsTexture(sharedRainTexture)) {
            int[] argb = new int[64 * 64];
            // A fixed seed gives the same streaks every time it is made.
            Random random = new Random(7);
            for (int s = 0; s < 40; s++) {
                int x = random.nextInt(64), y0 = random.nextInt(64), len = 6 + random.nextInt(14);
                // Alpha fades from 140 at the streak's head toward 0 along its length. For len 10,
                // k 5 gives 70. The & 63 wraps rows so the texture tiles vertically.
                for (int k = 0; k < len; k++) argb[((y0 + k) & 63) * 64 + x] = ((140 * (len - k) / len) << 24) | 0xDDE6F0;
            }
            sharedRainTexture = upload(argb, 64, 64, true);
        }
        return sharedRainTexture;
    }

    private int load(String path) {
        // A missing file, unreadable image or unsupported format all give 0.
        File file = findFile(new File(path));
        if (file == null) return 0;
        BufferedImage image;
        try {
            image = ImageIO.read(file);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
        if (image == null) return 0;
        int w = image.getWidth(), h = image.getHeight();
        int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
        int id = upload(argb, w, h, true);
        for (int p : argb) {
            // Any pixel below alpha 250 marks the whole texture transparent.
            if ((p >>> 24) < 250) {
                transparentTextures.add(id);
                break;
            }
        }
        return id;
    }

    /** The file, or the one whose path differs only in the case of its names (as on Windows). */
    private static File findFile(File file) {
        if (file.exists()) return file;
        // Parents are resolved first, each with the same case-insensitive match.
        File parent = file.getParentFile() != null ? findFile(file.getParentFile()) : null;
        File[] siblings = parent != null ? parent.listFiles() : null;
        // listFiles gives null when the parent is not a directory or cannot be read.
        if (siblings == null) return null;
        for (File sibling : siblings) {
            if (sibling.getName().equalsIgnoreCase(file.getName())) return sibling;
        }
        return null;
    }

    private static int makeToon(int shade) {
        int[] argb = new int[4 * 32];
        for (int y = 0; y < 32; y++) {
            // t runs from 0 at row 0 (white) to 1 at row 31 (the shade). A channel of 128 gives
            // 255 at the top and 128 at the bottom.
            float t = y / 31f;
            int r = Math.round(255 + (((shade >> 16) & 255) - 255) * t);
            int g = Math.round(255 + (((shade >> 8) & 255) - 255) * t);
            int b = Math.round(255 + ((shade & 255) - 255) * t);
            for (int x = 0; x < 4; x++) argb[y * 4 + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return upload(argb, 4, 32, false);
    }

    private static int upload(int[] argb, int w, int h, boolean repeat) {
        // Off-heap memory, freed in the finally block even if an upload call throws.
        ByteBuffer pixels = MemoryUtil.memAlloc(w * h * 4);
        try {
            for (int p : argb) {
                // ARGB ints become R, G, B, A bytes for GL_RGBA.
                pixels.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
            }
            pixels.flip();
            int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            int unpack = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
            // A bound unpack buffer would make glTexImage2D read from it instead of pixels. It is
            // unbound here and restored after.
            int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            int id = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            // The mipmaps are needed by the LINEAR_MIPMAP_LINEAR minification filter set below.
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            int wrap = repeat ? GL11.GL_REPEAT : GL12.GL_CLAMP_TO_EDGE;
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, wrap);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, wrap);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, unpack);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
            TextureInfo.register(id, GL11.GL_RGBA8);
            return id;
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }

    private static void delete(int id) {
        if (id != 0) {
            GL11.glDeleteTextures(id);
            TextureInfo.forget(id);
        }
    }
}
