package jaltalix;

/**
 * One PMX material as the file gives it: colours, drawing flags, edge, texture/sphere/toon
 * references and the range of the index buffer it draws.
 */
public final class PmxMaterial {
    /**
     * Defaults to an empty string rather than null when the file supplies no name.
     */
    public String name = "";
    public String nameEnglish = "";
    /** The material's memo text with '/' separators; tags such as "/pupil" are looked up in it. */
    public String groupPath = "";
    public float diffuseR, diffuseG, diffuseB, diffuseA;
    public float specularR, specularG, specularB, specularPower;
    public float ambientR, ambientG, ambientB;
    /** Bit 0 double-sided, 1 ground shadow, 2 draws self shadow map, 3 self shadow, 4 edge. */
    public int flags;
    public float edgeR, edgeG, edgeB, edgeA, edgeSize;
    /** Indices into RenderData.texturePaths; -1 when absent. */
    public int textureIndex = -1;
    public int sphereIndex = -1;
    /** 0 off, 1 multiply, 2 add, 3 additional-UV sub texture. */
    public int sphereMode;
    /** 0: toonIndex is a texture index; 1: toonIndex is a shared toon number 0..9. */
    public int toonMode;
    /**
     * Its meaning depends on toonMode; -1 means no toon reference.
     */
    public int toonIndex = -1;
    /** First index (in indices, not bytes) and number of indices. */
    public int indexStart;
    /**
     * The drawn range ends before indexStart + indexCount, e.g. start 300 with count 120 covers
     * indices 300 to 419.
     */
    public int indexCount;
}
