package jaltalix;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A model ready for upload: 32-byte vertex records (position, normal, uv; little-endian), int
 * indices, materials with their texture paths, and the rest-pose skeleton.
 */
public final class RenderData {
    /**
     * Each record is 32 bytes: position (3 floats), normal (3 floats) and uv (2 floats).
     */
    public ByteBuffer vertexBuffer;
    public ByteBuffer indexBuffer;
    public float scale;
    /**
     * The number of 32-byte records in vertexBuffer.
     */
    public int vertexCount;
    public List<PmxMaterial> materials;
    /** Aligned with materials; an entry is null when the PBR file has nothing for that material. */
    public List<PbrMaterial> pbrMaterials;
    /** Absolute paths of the model's textures. */
    public List<String> texturePaths;
    public List<String> boneNames;
    /** Three floats per bone (x, y, z in model units). */
    public float[] bonePositions;
    public int[] boneParents;
    /**
     * Empty strings by default, not null.
     */
    public String name = "";
    public String comment = "";
}
