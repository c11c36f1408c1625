/*
 * Holds one material's draw inputs as final fields set once in the constructor, which copies most
 * arguments straight through and derives the rest. A second set of names the PBR path reads
 * mirrors existing fields through chained assignments, so each pair always holds the same value,
 * and a few of those names are fixed at their declaration and so are the same for every instance.
 * isTranslucent decides the pass from the flag and diffuse alpha, and blendMode maps that choice
 * to a string.
 */
package jaltalix;

/**
 * One material ready to draw: its index range (offset in bytes), resolved GL textures, colours and
 * the PBR/NPR values the shaders read.
 */
public final class MaterialDraw {
    public final int index;
    public final String name;
    public final int textureId, indexCount, indexOffset;
    public final float diffR, diffG, diffB, diffA;
    public final float specR, specG, specB, shininess;
    public final float ambR, ambG, ambB;
    public final int toonTexture, spaTexture, spaMode;
    public final int pupilMode, hiddenFlags;
    public final boolean hasEdge;
    public final float edgeR, edgeG, edgeB, edgeA, edgeSize;
    /**
     * translucent also feeds isTranslucent and rainTranslucency; doubleSided is kept as given.
     */
    public final boolean translucent, doubleSided;
    /** The albedo texture that replaces the base texture, 0 for none. */
    public final int overrideTexture;
    /** A PBR material replaces the sphere map unless the sphere is an additional-UV sub texture. */
    public final boolean skipsSpa;

    /**
     * pbrEnabled gates nprMode but not skipsSpa.
     */
    public final boolean pbrEnabled;
    public final int detailTexture, detailFormat, channelTexture;
    /**
     * roughness has no parameter of its own: it is 1 - smoothness, so smoothness 0.25 gives
     * roughness 0.75.
     */
    public final float smoothness, roughness, metalness, occlusion, detailStrength;
    public final int smoothnessChannel, metalnessChannel, occlusionChannel;
    public final int albedoTexture, normalMapId, normalFormat;
    public final float normalScale, normalTiling, specularLevel;
    public final int shadingModel;
    public final float customStrength;
    public final int occlusionTexture, occlusionMapChannel;
    public final int emissiveMode;
    public final float emissiveIntensity;
    public final int emissiveMapId, emissiveSource;
    public final float emissiveR, emissiveG, emissiveB;
    public final int emissiveBlendMode;
    public final float emissiveScale;
    public final int parallaxMode;
    public final float celThreshold, celHighlight, celShadow, celSoftness, celRimPower, celRimStrength;
    public final boolean celEnabled;

    // The names the PBR path reads.
    public final boolean normalSubFlag, normalSubBC5;
    /**
     * Initialized at their declaration, so the constructor cannot assign them and every instance
     * holds 0, 1 and 1.
     */
    public final float normalSubScale = 0f, normalSubLoopNum = 1f, ormLoopNum = 1f;
    public final int normalSubMapId = 0, metalnessMapId = 0;
    /**
     * ormMapId and the three swizzles mirror channelTexture and the smoothness, metalness and
     * occlusion channels in that order.
     */
    public final int ormMapId, ormSwizzleR, ormSwizzleG, ormSwizzleB, smoothnessMapType;
    public final float emission, emissiveBlinkSpeed = 0f, rainTranslucency;
    /**
     * emissiveBlinkMode is always 0; subsurfaceMode copies shadingModel.
     */
    public final int emissiveMapMode, emissiveBlinkMode = 0, subsurfaceMode, nprMode;
    /**
     * Copies of celThreshold, celShadow, celSoftness, celRimPower and celRimStrength in that
     * order; celHighlight has no copy.
     */
    public final float nprShadowX, nprShadowY, nprShadowZ, nprRimX, nprRimY;

    public MaterialDraw(int index, String name, int textureId, int indexCount, int indexOffset,
            float diffR, float diffG, float diffB, float diffA,
            float specR, float specG, float specB, float shininess,
            float ambR, float ambG, float ambB,
            int toonTexture, int spaTexture, int spaMode, int pupilMode, int hiddenFlags,
            boolean hasEdge, float edgeR, float edgeG, float edgeB, float edgeA, float edgeSize,
            boolean translucent, boolean doubleSided,
            boolean pbrEnabled, int detailTexture, int detailFormat,
            int channelTexture, float smoothness, float metalness, float occlusion, float detailStrength,
            int smoothnessChannel, int metalnessChannel, int occlusionChannel,
            int albedoTexture, int normalMapId, int normalFormat, float normalScale, float normalTiling,
            float specularLevel, int shadingModel, float customStrength, int occlusionTexture, int occlusionMapChannel,
            int emissiveMode, float emissiveIntensity, int emissiveMapId, int emissiveSource,
            float emissiveR, float emissiveG, float emissiveB, int emissiveBlendMode, float emissiveScale,
            int parallaxMode, float celThreshold, float celHighlight, float celShadow, float celSoftness,
            float celRimPower, float celRimStrength, boolean celEnabled) {
        this.index = index;
        this.name = name;
        this.textureId = textureId;
        this.indexCount = indexCount;
        this.indexOffset = indexOffset;
        this.diffR = diffR;
        this.diffG = diffG;
        this.diffB = diffB;
        this.diffA = diffA;
        this.specR = specR;
        this.specG = specG;
        this.specB = specB;
        this.shininess = shininess;
        this.ambR = ambR;
        this.ambG = ambG;
        this.ambB = ambB;
        this.toonTexture = toonTexture;
        this.spaTexture = spaTexture;
        this.spaMode = spaMode;
        this.pupilMode = pupilMode;
        this.hiddenFlags = hiddenFlags;
        this.hasEdge = hasEdge;
        this.edgeR = edgeR;
        this.edgeG = edgeG;
        this.edgeB = edgeB;
        this.edgeA = edgeA;
        this.edgeSize = edgeSize;
        this.translucent = translucent;
        this.doubleSided = doubleSided;
        // overrideTexture and albedoTexture always hold the same value.
        this.overrideTexture = albedoTexture;
        // Set from spaMode alone, true exactly when it is 3, whatever pbrEnabled is.
        this.skipsSpa = spaMode == 3;
        this.pbrEnabled = pbrEnabled;
        this.detailTexture = detailTexture;
        this.detailFormat = detailFormat;
        this.channelTexture = this.ormMapId = channelTexture;
        this.smoothness = smoothness;
        this.roughness = 1f - smoothness;
        this.metalness = metalness;
        this.occlusion = occlusion;
        this.detailStrength = detailStrength;
        this.smoothnessChannel = this.ormSwizzleR = smoothnessChannel;
        this.metalnessChannel = this.ormSwizzleG = metalnessChannel;
        this.occlusionChannel = this.ormSwizzleB = occlusionChannel;
        // Example: channelTexture 7 gives 1, channelTexture 0 gives 0.
        this.smoothnessMapType = channelTexture != 0 ? 1 : 0;
        this.albedoTexture = albedoTexture;
        this.normalMapId = normalMapId;
        this.normalFormat = normalFormat;
        this.normalSubFlag = false;
        // True when the main normal map's format is TextureInfo.FORMAT_BC5.
        this.normalSubBC5 = normalFormat == TextureInfo.FORMAT_BC5;
        this.normalScale = normalScale;
        this.normalTiling = normalTiling;
        this.specularLevel = specularLevel;
        // shadingModel and subsurfaceMode always match.
        this.shadingModel = this.subsurfaceMode = shadingModel;
        this.customStrength = customStrength;
        this.occlusionTexture = occlusionTexture;
        this.occlusionMapChannel = occlusionMapChannel;
        this.emissiveMode = emissiveMode;
        this.emissiveIntensity = emissiveIntensity;
        // Example: intensity 2 and scale 0.5 give emission 1.
        this.emission = emissiveIntensity * emissiveScale;
        this.emissiveMapId = emissiveMapId;
        this.emissiveSource = emissiveSource;
        // Only emissiveSource 1 maps to 1; every other value, negative included, gives 0.
        this.emissiveMapMode = emissiveSource == 1 ? 1 : 0;
        this.emissiveR = emissiveR;
        this.emissiveG = emissiveG;
        this.emissiveB = emissiveB;
        this.emissiveBlendMode = emissiveBlendMode;
        this.emissiveScale = emissiveScale;
        this.parallaxMode = parallaxMode;
        // Each chained assignment writes one value to both the cel and npr names, so the two can
        // never differ.
        this.celThreshold = this.nprShadowX = celThreshold;
        this.celHighlight = celHighlight;
        this.celShadow = this.nprShadowY = celShadow;
        this.celSoftness = this.nprShadowZ = celSoftness;
        this.celRimPower = this.nprRimX = celRimPower;
        this.celRimStrength = this.nprRimY = celRimStrength;
        this.celEnabled = celEnabled;
        // Cel values without PBR still leave nprMode at 0.
        this.nprMode = pbrEnabled && celEnabled ? 1 : 0;
        // From the flag alone, so a material translucent only by diffuse alpha gets 0 here.
        this.rainTranslucency = translucent ? 1f : 0f;
    }

    /** Drawn in the translucent pass: a texture with see-through pixels or a diffuse alpha below 1. */
    public boolean isTranslucent() {
        // diffA 0.9995 stays opaque, 0.99 goes translucent; a set flag wins whatever the alpha.
        return translucent || diffA < 0.999f;
    }

    public String blendMode() {
        return isTranslucent() ? "alpha" : "opaque";
    }
}
