package com.zalbetro.jni.nativebridge;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native engine (the JNI library behind DataFlowBridge: PMX model store, cloth
 * PhysicsCtx and ragdoll RagdollCtx). Plain Java state per handle: handles come from one counter,
 * configs and scene boxes are kept and given back, steps are counted, destroy forgets the handle.
 * It runs no cloth or ragdoll solver and no skinning, and keeps no debug snapshots. Creating a
 * context from a model handle it does not hold gives 0 (as a failed native create); any other call
 * on a handle it does not hold throws IllegalArgumentException.
 */
public final class DataFlowBridge {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Pmx> PMX = new ConcurrentHashMap<>();
    private static final Map<Long, PhysicsState> PHYSICS = new ConcurrentHashMap<>();
    private static final Map<Long, RagdollState> RAGDOLL = new ConcurrentHashMap<>();

    private DataFlowBridge() {
    }

    private record Pmx(int vertexCount, float[] edgeScales, float[] additionalUv1) {}

    /** State of a cloth context, as the stand-in keeps it. */
    public static final class PhysicsState {
        public final long pmxPtr;
        public final int mode;
        public float[] config;
        public int debugFlags;
        public int debugFrame = -1;
        public final float[] worldOffset = new float[3];
        public final float[] analyticalVel = new float[3];
        public final float[] worldAccel = new float[3];
        public float fixThreshold;
        public long lastBonesPtr;
        public int steps;
        public float lastStepDt;
        public int resets;

        PhysicsState(long pmxPtr, int mode) {
            this.pmxPtr = pmxPtr;
            this.mode = mode;
        }
    }

    /** State of a ragdoll context, as the stand-in keeps it. */
    public static final class RagdollState {
        public final long pmxPtr;
        public final float[] createConfig;
        public final int mode;
        public float[] pdConfig;
        public float[] worldConfig = new float[0];
        public int debugFrame = -1;
        public final List<float[]> sceneBoxes = new ArrayList<>();
        public long lastHumanoidBufPtr;
        public int steps;
        public float lastStepDt;
        public int teleports;
        public int worldConfigReads;

        RagdollState(long pmxPtr, float[] createConfig, int mode) {
            this.pmxPtr = pmxPtr;
            this.createConfig = createConfig.clone();
            this.mode = mode;
        }
    }

    /** The live cloth context's state, or null when the handle is not live. */
    public static PhysicsState physicsState(long ctx) {
        return PHYSICS.get(ctx);
    }

    /** The live ragdoll context's state, or null when the handle is not live. */
    public static RagdollState ragdollState(long ctx) {
        return RAGDOLL.get(ctx);
    }

    private static PhysicsState physics(long ctx) {
        PhysicsState s = PHYSICS.get(ctx);
        if (s == null) throw new IllegalArgumentException("No physics context " + ctx);
        return s;
    }

    private static RagdollState ragdoll(long ctx) {
        RagdollState s = RAGDOLL.get(ctx);
        if (s == null) throw new IllegalArgumentException("No ragdoll context " + ctx);
        return s;
    }

    private static Pmx pmx(long pmxPtr) {
        Pmx p = PMX.get(pmxPtr);
        if (p == null) throw new IllegalArgumentException("No PMX model " + pmxPtr);
        return p;
    }

    // ── PMX model store ───────────────────────────────────────────────────────

    /** Keeps a model's per-vertex edge scales (one per vertex) and first additional UV (x, y per vertex, may be null). */
    public static long dfPmxCreate(int vertexCount, float[] edgeScales, float[] additionalUv1) {
        long handle = NEXT_HANDLE.getAndIncrement();
        PMX.put(handle, new Pmx(vertexCount,
                edgeScales != null ? edgeScales.clone() : null,
                additionalUv1 != null ? additionalUv1.clone() : null));
        return handle;
    }

    public static void dfPmxDestroy(long pmxPtr) {
        PMX.remove(pmxPtr);
    }

    /** Writes n edge scales (1 where the model gave none) at dst.position(), in dst's byte order; position is kept. */
    public static void dfCopyEdgeScalesToBuffer(long pmxPtr, ByteBuffer dst, int vertexCount) {
        Pmx p = pmx(pmxPtr);
        putFloats(dst, p.edgeScales(), Math.min(vertexCount, p.vertexCount()), 1.0f);
    }

    /** Writes 2n floats (x, y of the first additional UV; 0 where the model gave none) like the edge scales. */
    public static void dfCopyAdditionalUv1ToBuffer(long pmxPtr, ByteBuffer dst, int vertexCount) {
        Pmx p = pmx(pmxPtr);
        putFloats(dst, p.additionalUv1(), Math.min(vertexCount, p.vertexCount()) * 2, 0.0f);
    }

    /** Writes n floats of src (missing past its end or when null) at dst.position(); position is kept. */
    private static void putFloats(ByteBuffer dst, float[] src, int n, float missing) {
        int base = dst.position();
        for (int i = 0; i < n; i++) {
            dst.putFloat(base + i * 4, src != null && i < src.length ? src[i] : missing);
        }
    }

    // ── Cloth world (PhysicsCtx) ──────────────────────────────────────────────

    public static long dfPhysicsCtxCreate(long pmxPtr, int mode) {
        if (!PMX.containsKey(pmxPtr)) return 0L;
        long handle = NEXT_HANDLE.getAndIncrement();
        PHYSICS.put(handle, new PhysicsState(pmxPtr, mode));
        return handle;
    }

    public static void dfPhysicsCtxSetConfig(long ctx, float[] config) {
        physics(ctx).config = config.clone();
    }

    public static void dfPhysicsCtxDestroy(long ctx) {
        PHYSICS.remove(ctx);
    }

    public static void dfPhysicsSetDebugFlags(long ctx, int flags) {
        physics(ctx).debugFlags = flags;
    }

    public static void dfPhysicsSetWorldOffset(long ctx, float x, float y, float z) {
        set3(physics(ctx).worldOffset, x, y, z);
    }

    public static void dfPhysicsSetDebugFrame(long ctx, int frameId) {
        physics(ctx).debugFrame = frameId;
    }

    public static void dfPhysicsSetWorldAnalyticalVel(long ctx, float x, float y, float z) {
        set3(physics(ctx).analyticalVel, x, y, z);
    }

    public static void dfPhysicsSetWorldAccel(long ctx, float x, float y, float z) {
        set3(physics(ctx).worldAccel, x, y, z);
    }

    public static void dfPhysicsSetFixThreshold(long ctx, float threshold) {
        physics(ctx).fixThreshold = threshold;
    }

    public static void dfPhysicsSyncTo(long ctx, long bonesPtr) {
        physics(ctx).lastBonesPtr = bonesPtr;
    }

    public static void dfPhysicsStep(long ctx, float dt) {
        PhysicsState s = physics(ctx);
        s.steps++;
        s.lastStepDt = dt;
    }

    public static void dfPhysicsSyncFrom(long ctx, long bonesPtr) {
        physics(ctx).lastBonesPtr = bonesPtr;
    }

    public static void dfPhysicsReset(long ctx) {
        physics(ctx).resets++;
    }

    // Debug snapshots are a diagnostic of the native engine; the stand-in records none.

    public static void dfPhysicsSnapshotRecordNodePhase(int debugFrame, int worldKind, int phase, long ctxHandle,
            float dt, int tickMode, int physicsMode, float[] worldOffset, float[] analyticalVel, float[] worldAccel,
            float[] extras) {
    }

    public static void dfPhysicsSnapshotCapturePmxSkel(int debugFrame, int worldKind, int phase, long ctxHandle,
            long pmxPtr, long bonesPtr) {
    }

    public static void dfPhysicsSnapshotCaptureHumanoid(int debugFrame, int worldKind, int phase, long ctxHandle,
            long pmxPtr, long humanoidBufPtr) {
    }

    // ── Ragdoll world (RagdollCtx) ────────────────────────────────────────────

    public static long dfRagdollCtxCreate(long pmxPtr, float[] configFloats, int mode) {
        if (!PMX.containsKey(pmxPtr) || configFloats == null) return 0L;
        long handle = NEXT_HANDLE.getAndIncrement();
        RAGDOLL.put(handle, new RagdollState(pmxPtr, configFloats, mode));
        return handle;
    }

    public static void dfRagdollCtxDestroy(long ctx) {
        RAGDOLL.remove(ctx);
    }

    public static void dfRagdollSetDebugFrame(long ctx, int frameId) {
        ragdoll(ctx).debugFrame = frameId;
    }

    public static void dfRagdollSetPdConfig(long ctx, float[] pdConfig) {
        ragdoll(ctx).pdConfig = pdConfig.clone();
    }

    public static void dfRagdollSetWorldConfig(long ctx, float[] config) {
        ragdoll(ctx).worldConfig = config.clone();
    }

    /**
     * The world config last given, with the world's figures at 6..9: model scale (1, the stand-in
     * does not scale), body and joint counts (0, it builds no bodies) and the scene-box count.
     */
    public static float[] dfRagdollGetWorldConfig(long ctx) {
        RagdollState s = ragdoll(ctx);
        s.worldConfigReads++;
        float[] out = Arrays.copyOf(s.worldConfig, Math.max(10, s.worldConfig.length));
        out[6] = 1.0f;
        out[7] = 0;
        out[8] = 0;
        out[9] = s.sceneBoxes.size();
        return out;
    }

    public static void dfRagdollStep(long ctx, float dt) {
        RagdollState s = ragdoll(ctx);
        s.steps++;
        s.lastStepDt = dt;
    }

    public static void dfRagdollSyncToHumanoid(long ctx, long humanoidBufPtr) {
        ragdoll(ctx).lastHumanoidBufPtr = humanoidBufPtr;
    }

    public static void dfRagdollClearSceneBoxes(long ctx) {
        ragdoll(ctx).sceneBoxes.clear();
    }

    public static void dfRagdollAddSceneBox(long ctx, float[] box) {
        ragdoll(ctx).sceneBoxes.add(box.clone());
    }

    public static void dfRagdollNotifyTeleport(long ctx) {
        ragdoll(ctx).teleports++;
    }

    private static void set3(float[] dst, float x, float y, float z) {
        dst[0] = x;
        dst[1] = y;
        dst[2] = z;
    }
}
