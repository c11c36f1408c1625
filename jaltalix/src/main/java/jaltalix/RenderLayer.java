package jaltalix;

/**
 * What a renderer reads from its texture layer beyond the material textures.
 */
public abstract class RenderLayer {
    /** GL id of the rain streak texture bound on unit 17; 0 when there is none. */
    public int rainTexture;
}
