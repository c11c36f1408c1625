package jaltalix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.opengl.GL30;

/**
 * GL internal formats of the textures the mod made, by texture id.
 */
public final class TextureInfo {
    /** GL_COMPRESSED_RG_RGTC2, the BC5 two-channel normal map format. */
    public static final int FORMAT_BC5 = GL30.GL_COMPRESSED_RG_RGTC2;
    /**
     * Keyed by GL texture id. An id is only meaningful while its texture exists.
     */
    private static final Map<Integer, Integer> FORMATS = new ConcurrentHashMap<>();

    private TextureInfo() {
    }

    /**
     * Registering an id again replaces its recorded format.
     */
    static void register(int textureId, int internalFormat) {
        FORMATS.put(textureId, internalFormat);
    }

    /**
     * Called on delete, so a later texture given the same id does not inherit the old format.
     */
    static void forget(int textureId) {
        FORMATS.remove(textureId);
    }

    /** The internal format of a texture, or 0 for 0 and unknown ids. */
    public static int formatOf(int textureId) {
        return FORMATS.getOrDefault(textureId, 0);
    }
}
