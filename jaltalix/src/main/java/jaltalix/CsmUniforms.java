/*
 * Caches OpenGL uniform locations for one linked shader program in static int fields, so per-draw
 * code can set shader parameters without querying GL each time. loadUniforms fills every field
 * with glGetUniformLocation results and records the program id. The getters then hand those
 * locations out until a load for a different program or a reset replaces them. Callers should run
 * loadUniforms for the active program before reading any getter, because a getter read earlier
 * returns -2. The cache is shared by all callers and holds only one program at a time.
 */
package jaltalix;

import org.lwjgl.opengl.GL20;

/**
 * JaltaLix shader uniform locations, cached per shader program.
 * A value of -2 means the location has not been looked up yet.
 */
public final class CsmUniforms {

    /**
     * Besides holding the csmMode location, this field is the marker loadUniforms checks to decide
     * whether the cache is filled. Every lookup stores either a real location or -1, so this field
     * can be -2 only before the first load or after reset.
     */
    private static int mode = -2;
    private static int diffColor = -2;
    private static int ambColor = -2;
    private static int specColor = -2;
    private static int shininess = -2;
    private static int toonMode = -2;
    private static int toonTex = -2;
    private static int spaMode = -2;
    private static int spaTex = -2;
    private static int edgeSize = -2;
    private static int edgeScaleBuffer = -2;
    private static int additionalUvBuffer = -2;
    private static int viewportSize = -2;
    // Face / pupil animation
    private static int faceMode = -2;
    private static int pupilMode = -2;
    private static int pupilTime = -2;
    private static int debugNormal = -2;
    private static int debugShadow = -2;
    // Dust / weather
    private static int dustLevel = -2;
    private static int rainTex = -2;
    private static int rainDebug = -2;
    // Wetness
    private static int wetLevel = -2;
    private static int rainDownModel = -2;
    // Ultra rain tier
    private static int rainQuality = -2;
    private static int ultraRainActive = -2;
    private static int rainStateTex = -2;
    private static int rainStateTexelSize = -2;
    private static int rainStateBoundsMin = -2;
    private static int rainStateBoundsSize = -2;
    private static int rainSimTime = -2;
    private static int rainSplashBuffer = -2;
    private static int rainSplashWriteCount = -2;
    private static int rainSplashCapacity = -2;
    private static int rainRivuletBuffer = -2;
    private static int rainRivuletCount = -2;
    // Body rotation
    private static int bodyRot = -2;
    // PBR
    private static int pbrMode = -2;
    private static int normalMap = -2;
    private static int ormMap = -2;
    private static int roughness = -2;
    private static int metalness = -2;
    private static int occlusion = -2;
    private static int normalScale = -2;
    private static int normalBC5 = -2;
    private static int normalSubBC5 = -2;
    private static int normalSubFlag = -2;
    private static int ormSwizzle = -2;
    private static int normalSubMap = -2;
    private static int normalSubScale = -2;
    private static int normalSubLoopNum = -2;
    private static int smoothness = -2;
    private static int smoothnessMapType = -2;
    private static int ormLoopNum = -2;
    private static int metalnessMap = -2;
    private static int subsurfaceMode = -2;
    // Emission
    private static int emission = -2;
    private static int emissiveMap = -2;
    private static int emissiveMapMode = -2;
    private static int emissiveColor = -2;
    private static int emissiveBlinkMode = -2;
    private static int emissiveBlinkSpeed = -2;
    // NPR
    private static int nprMode = -2;
    private static int nprShadowParams = -2;
    private static int nprRimParams = -2;
    // Rain translucency
    private static int rainTranslucency = -2;

    /**
     * Id of the program whose locations the fields currently hold; -1 marks that nothing has been
     * loaded since start or since the last reset. These are plain static fields with no
     * synchronization, so every caller sees and overwrites the same single cache.
     */
    private static int cachedProgram = -1;

    /**
     * Looks up every JaltaLix uniform location in the given program and caches them all,
     * replacing the last program's values; it must run with a current GL context, since each
     * lookup is a GL call.
     */
    public static void loadUniforms(int program) {
        // Only one program is cached, so alternating programs re-queries everything. Loading 5,
        // then 7, then 5 again runs three full lookup passes, while a second call with 7 straight
        // after the first returns here at once. A relinked program keeps its id, so reset must run
        // first for new locations to be read.
        if (cachedProgram == program && mode != -2) return; // already loaded for this program

        // glGetUniformLocation returns -1 for a name that is not an active uniform of the program,
        // including one the GLSL compiler removed as unused. GL ignores glUniform calls made with
        // location -1, so such values can be passed on without a check.
        mode = GL20.glGetUniformLocation(program, "csmMode");
        diffColor = GL20.glGetUniformLocation(program, "csmDiffColor");
        ambColor = GL20.glGetUniformLocation(program, "csmAmbColor");
        specColor = GL20.glGetUniformLocation(program, "csmSpecColor");
        shininess = GL20.glGetUniformLocation(program, "csmShininess");
        toonMode = GL20.glGetUniformLocation(program, "csmToonMode");
        toonTex = GL20.glGetUniformLocation(program, "csmToonTex");
        spaMode = GL20.glGetUniformLocation(program, "csmSpaMode");
        spaTex = GL20.glGetUniformLocation(program, "csmSpaTex");
        edgeSize = GL20.glGetUniformLocation(program, "csmEdgeSize");
        edgeScaleBuffer = GL20.glGetUniformLocation(program, "csmEdgeScaleBuffer");
        additionalUvBuffer = GL20.glGetUniformLocation(program, "csmAdditionalUvBuffer");
        viewportSize = GL20.glGetUniformLocation(program, "csmViewportSize");
        faceMode = GL20.glGetUniformLocation(program, "csmFaceMode");
        pupilMode = GL20.glGetUniformLocation(program, "csmPupilMode");
        pupilTime = GL20.glGetUniformLocation(program, "csmPupilTime");
        debugNormal = GL20.glGetUniformLocation(program, "csmDebugNormal");
        debugShadow = GL20.glGetUniformLocation(program, "csmDebugShadow");
        dustLevel = GL20.glGetUniformLocation(program, "csmDustLevel");
        rainTex = GL20.glGetUniformLocation(program, "csmRainTex");
        rainDebug = GL20.glGetUniformLocation(program, "csmRainDebug");
        wetLevel = GL20.glGetUniformLocation(program, "csmWetLevel");
        rainDownModel = GL20.glGetUniformLocation(program, "csmRainDownModel");
        rainQuality = GL20.glGetUniformLocation(program, "csmRainQuality");
        ultraRainActive = GL20.glGetUniformLocation(program, "csmUltraRainActive");
        rainStateTex = GL20.glGetUniformLocation(program, "csmRainStateTex");
        rainStateTexelSize = GL20.glGetUniformLocation(program, "csmRainStateTexelSize");
        rainStateBoundsMin = GL20.glGetUniformLocation(program, "csmRainStateBoundsMin");
        rainStateBoundsSize = GL20.glGetUniformLocation(program, "csmRainStateBoundsSize");
        rainSimTime = GL20.glGetUniformLocation(program, "csmRainSimTime");
        rainSplashBuffer = GL20.glGetUniformLocation(program, "csmRainSplashBuffer");
        rainSplashWriteCount = GL20.glGetUniformLocation(program, "csmRainSplashWriteCount");
        rainSplashCapacity = GL20.glGetUniformLocation(program, "csmRainSplashCapacity");
        rainRivuletBuffer = GL20.glGetUniformLocation(program, "csmRainRivuletBuffer");
        rainRivuletCount = GL20.glGetUniformLocation(program, "csmRainRivuletCount");
        bodyRot = GL20.glGetUniformLocation(program, "csmBodyRot");
        pbrMode = GL20.glGetUniformLocation(program, "csmPbrMode");
        normalMap = GL20.glGetUniformLocation(program, "csmNormalMap");
        ormMap = GL20.glGetUniformLocation(program, "csmOrmMap");
        roughness = GL20.glGetUniformLocation(program, "csmRoughness");
        metalness = GL20.glGetUniformLocation(program, "csmMetalness");
        occlusion = GL20.glGetUniformLocation(program, "csmOcclusion");
        normalScale = GL20.glGetUniformLocation(program, "csmNormalScale");
        normalBC5 = GL20.glGetUniformLocation(program, "csmNormalBC5");
        normalSubBC5 = GL20.glGetUniformLocation(program, "csmNormalSubBC5");
        normalSubFlag = GL20.glGetUniformLocation(program, "csmNormalSubFlag");
        ormSwizzle = GL20.glGetUniformLocation(program, "csmOrmSwizzle");
        normalSubMap = GL20.glGetUniformLocation(program, "csmNormalSubMap");
        normalSubScale = GL20.glGetUniformLocation(program, "csmNormalSubScale");
        normalSubLoopNum = GL20.glGetUniformLocation(program, "csmNormalSubLoopNum");
        smoothness = GL20.glGetUniformLocation(program, "csmSmoothness");
        smoothnessMapType = GL20.glGetUniformLocation(program, "csmSmoothnessMapType");
        ormLoopNum = GL20.glGetUniformLocation(program, "csmOrmLoopNum");
        metalnessMap = GL20.glGetUniformLocation(program, "csmMetalnessMap");
        subsurfaceMode = GL20.glGetUniformLocation(program, "csmSubsurfaceMode");
        emission = GL20.glGetUniformLocation(program, "csmEmission");
        emissiveMap = GL20.glGetUniformLocation(program, "csmEmissiveMap");
        emissiveMapMode = GL20.glGetUniformLocation(program, "csmEmissiveMapMode");
        emissiveColor = GL20.glGetUniformLocation(program, "csmEmissiveColor");
        emissiveBlinkMode = GL20.glGetUniformLocation(program, "csmEmissiveBlinkMode");
        emissiveBlinkSpeed = GL20.glGetUniformLocation(program, "csmEmissiveBlinkSpeed");
        nprMode = GL20.glGetUniformLocation(program, "csmNprMode");
        nprShadowParams = GL20.glGetUniformLocation(program, "csmNprShadowParams");
        nprRimParams = GL20.glGetUniformLocation(program, "csmNprRimParams");
        rainTranslucency = GL20.glGetUniformLocation(program, "csmRainTranslucency");
        // The id is recorded only after every lookup has stored its value, so the early-return
        // test cannot treat this program as cached while some fields may still hold another
        // program's locations.
        cachedProgram = program;
        // Diagnostic print gated by the csm_uniforms debug channel. It shows only a subset of the
        // locations, so a -1 here flags one of those core uniforms as absent from the shader.
        if (DebugLog.isEnabled("csm_uniforms")) {
            System.out.printf("[JaltaLix] CSM uniforms: csmMode=%d diff=%d amb=%d spec=%d shin=%d toon=%d/%d spa=%d/%d edge=%d face=%d pupil=%d pupilTime=%d dust=%d pbr=%d (prog=%d)%n",
                    mode, diffColor, ambColor, specColor, shininess, toonMode, toonTex, spaMode, spaTex, edgeSize, faceMode, pupilMode, pupilTime, dustLevel, pbrMode, program);
        }
    }

    /**
     * Every getter returns its cached location unchanged: -2 if loadUniforms has not run since
     * start or the last reset, -1 if the loaded program has no active uniform of that name, and
     * otherwise a location that is valid only for the program last passed to loadUniforms.
     */
    public static int getMode() { return mode; }
    public static int getDiffColor() { return diffColor; }
    public static int getAmbColor() { return ambColor; }
    public static int getSpecColor() { return specColor; }
    public static int getShininess() { return shininess; }
    public static int getToonMode() { return toonMode; }
    public static int getToonTex() { return toonTex; }
    public static int getSpaMode() { return spaMode; }
    public static int getSpaTex() { return spaTex; }
    public static int getEdgeSize() { return edgeSize; }
    public static int getEdgeScaleBuffer() { return edgeScaleBuffer; }
    public static int getAdditionalUvBuffer() { return additionalUvBuffer; }

    public static int getViewportSize() { return viewportSize; }

    public static int getFaceMode() { return faceMode; }
    public static int getPupilMode() { return pupilMode; }
    public static int getPupilTime() { return pupilTime; }
    public static int getDebugNormal() { return debugNormal; }
    public static int getDebugShadow() { return debugShadow; }

    public static int getDustLevel() { return dustLevel; }
    public static int getRainTex() { return rainTex; }
    public static int getRainDebug() { return rainDebug; }
    public static int getWetLevel() { return wetLevel; }
    public static int getRainDownModel() { return rainDownModel; }

    /**
     * The getters below add no logic of their own. What each location controls is defined by the
     * GLSL source that declares the csm-prefixed uniforms, not by this class.
     */
    public static int getRainQuality() { return rainQuality; }
    public static int getUltraRainActive() { return ultraRainActive; }
    public static int getRainStateTex() { return rainStateTex; }
    public static int getRainStateTexelSize() { return rainStateTexelSize; }
    public static int getRainStateBoundsMin() { return rainStateBoundsMin; }
    public static int getRainStateBoundsSize() { return rainStateBoundsSize; }
    public static int getRainSimTime() { return rainSimTime; }
    public static int getRainSplashBuffer() { return rainSplashBuffer; }
    public static int getRainSplashWriteCount() { return rainSplashWriteCount; }
    public static int getRainSplashCapacity() { return rainSplashCapacity; }
    public static int getRainRivuletBuffer() { return rainRivuletBuffer; }
    public static int getRainRivuletCount() { return rainRivuletCount; }

    public static int getBodyRot() { return bodyRot; }
    public static int getPbrMode() { return pbrMode; }
    public static int getNormalMap() { return normalMap; }
    public static int getOrmMap() { return ormMap; }
    public static int getRoughness() { return roughness; }
    public static int getMetalness() { return metalness; }
    public static int getOcclusion() { return occlusion; }
    public static int getNormalScale() { return normalScale; }

    public static int getNormalBC5() { return normalBC5; }
    public static int getNormalSubBC5() { return normalSubBC5; }
    public static int getNormalSubFlag() { return normalSubFlag; }
    public static int getOrmSwizzle() { return ormSwizzle; }

    public static int getNormalSubMap() { return normalSubMap; }
    public static int getNormalSubScale() { return normalSubScale; }
    public static int getNormalSubLoopNum() { return normalSubLoopNum; }

    public static int getSmoothness() { return smoothness; }
    public static int getSmoothnessMapType() { return smoothnessMapType; }
    public static int getOrmLoopNum() { return ormLoopNum; }

    public static int getMetalnessMap() { return metalnessMap; }
    public static int getSubsurfaceMode() { return subsurfaceMode; }

    public static int getEmission() { return emission; }
    public static int getEmissiveMap() { return emissiveMap; }
    public static int getEmissiveMapMode() { return emissiveMapMode; }
    public static int getEmissiveColor() { return emissiveColor; }
    public static int getEmissiveBlinkMode() { return emissiveBlinkMode; }
    public static int getEmissiveBlinkSpeed() { return emissiveBlinkSpeed; }

    public static int getNprMode() { return nprMode; }
    public static int getNprShadowParams() { return nprShadowParams; }
    public static int getNprRimParams() { return nprRimParams; }

    public static int getRainTranslucency() { return rainTranslucency; }

    /**
     * Forgets every cached location and the cached program id, returning all fields to their start
     * values. Call it when the program behind the cache is deleted or relinked, because
     * loadUniforms checks only the id and would otherwise keep serving stale locations.
     */
    public static void reset() {
        // Chained assignment stores -2 into each named field. The groups below cover the same
        // fields that loadUniforms sets. A new uniform field must be added both there and here, or
        // it will keep its old location after reset.
        mode = diffColor = ambColor = specColor = shininess = -2;
        toonMode = toonTex = spaMode = spaTex = -2;
        edgeSize = -2;
        edgeScaleBuffer = -2;
        additionalUvBuffer = -2;
        viewportSize = -2;
        faceMode = pupilMode = pupilTime = debugNormal = debugShadow = -2;
        dustLevel = rainTex = rainDebug = -2;
        wetLevel = rainDownModel = -2;
        rainQuality = ultraRainActive = -2;
        rainStateTex = rainStateTexelSize = rainStateBoundsMin = rainStateBoundsSize = rainSimTime = -2;
        rainSplashBuffer = rainSplashWriteCount = rainSplashCapacity = -2;
        rainRivuletBuffer = rainRivuletCount = -2;
        bodyRot = -2;
        pbrMode = normalMap = ormMap = roughness = metalness = occlusion = normalScale = -2;
        normalBC5 = normalSubBC5 = ormSwizzle = normalSubMap = normalSubScale = -2;
        normalSubFlag = -2;
        normalSubLoopNum = smoothness = smoothnessMapType = ormLoopNum = -2;
        metalnessMap = subsurfaceMode = -2;
        emission = emissiveMap = emissiveMapMode = emissiveColor = emissiveBlinkMode = emissiveBlinkSpeed = -2;
        nprMode = nprShadowParams = nprRimParams = -2;
        rainTranslucency = -2;
        // With mode at -2 and no cached id, the next loadUniforms call performs a full lookup even
        // when it is given the same program id that was cached before.
        cachedProgram = -1;
    }
}
