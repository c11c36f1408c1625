package net.irisshaders.iris.pipeline.programs;

/**
 * Stand-in for Iris's shader keys (Iris is not served): the entity programs the stand-in pack
 * provides.
 */
public enum ShaderKey {
    ENTITIES_CUTOUT,
    ENTITIES_TRANSLUCENT,
    SHADOW_ENTITIES_CUTOUT
}
