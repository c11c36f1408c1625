/*
 * Runs up to two native physics worlds for a graph node: a cloth world it builds from the
 * rigid-body handle's model pointer, and a ragdoll world taken from the ragdoll handle or, when
 * the handle has none, from an internal fallback context it creates. execute adds frame dt to an
 * accumulator and, once the step gate opens, calls stepRagdoll and then stepCloth with the
 * accumulated dt. Each step method pushes inputs, steps, and syncs results back. Each returns
 * enter/compute/extract timings that execute sums into the frame context's probe keys. Native
 * pointers belong to the instance and are released in destroy or when the bound model changes. The
 * inspector edits this editor copy and mirrors each change onto the live graph's node with the
 * same id.
 */
package com.zalbetro.ngengine.nodes.physics;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.editor.CustomInspectable;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.GraphExecutor;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.data.TerrainScannerNode;
import com.zalbetro.ngengine.nodes.model.RagdollHandle;
import com.zalbetro.ngengine.nodes.model.RigidBodyHandle;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import imgui.ImGui;
import imgui.type.ImFloat;
import imgui.type.ImInt;

import java.util.function.Consumer;

/**
 * Dual-world physics container.
 *
 * Owns the cloth solver context (PhysicsCtx) and an internal fallback ragdoll
 * context (RagdollCtx).
 * A ragdoll context supplied by the Ragdoll input handle takes priority over the
 * internal fallback; the fallback is created only when the handle has no
 * context of its own.
 *
 * Stepping: frame dt is accumulated and the selected worlds are stepped with the
 * accumulated dt once it reaches {@code minPhysicsStepDt} (and the frame counter
 * matches the frequency divisor).
 */
@NodeInfo(name = "Physics World", category = "Physics")
public class PhysicsWorldNode extends Node implements CustomInspectable {

    // ── Tick modes ────────────────────────────────────────────────────────────
    public static final int MODE_RB_ONLY = 0;
    /**
     * These values match the order of the Tick Mode choices and the inspector combo, so the int
     * param index is the mode. Any other value steps neither world in execute, yet tickModeLabel
     * reports it as "dual".
     */
    public static final int MODE_RAGDOLL_ONLY = 1;
    public static final int MODE_DUAL = 2;

    // ── Native debug flags / frame context keys ───────────────────────────────
    private static final int DF_PHYSICS_DEBUG_DISABLE_TRANSPORT_FRAME = 1;
    /**
     * These keys are read through getVec3, so a value counts only if it is a float[] of at least
     * three entries; anything else is treated as absent.
     */
    private static final String CTX_PHYSICS_ENTITY_POS = "physicsEntityPos";
    private static final String CTX_PHYSICS_ENTITY_VEL = "physicsEntityVel";
    private static final String CTX_PHYSICS_ENTITY_ACCEL = "physicsEntityAccel";
    private static final String CTX_PHYSICS_ENTITY_TARGET_POS = "physicsEntityTargetPos";
    /**
     * Read as a Boolean; only Boolean.TRUE turns the option on, and a missing key or any other
     * value counts as false.
     */
    private static final String CTX_PHYSICS_DISABLE_TRANSPORT = "physicsDisableTransportFrame";

    // ── Inputs ────────────────────────────────────────────────────────────────
    @In("RigidBody")
    public Object inputRigidBody = null; // RigidBodyHandle
    /**
     * Inputs are typed Object; execute keeps a value only if it is the matching handle type and
     * reports isValid, and treats anything else as null.
     */
    @In("Ragdoll")
    public Object inputRagdoll = null; // RagdollHandle
    /**
     * Read only by syncSceneBoxes during ragdoll stepping; a value of any other type leaves the
     * loaded boxes untouched.
     */
    @In("SceneBoxes")
    public Object inputSceneBoxes = null; // TerrainScannerNode.SceneBoxData

    // ── Tick Mode ─────────────────────────────────────────────────────────────
    @Param("Enable")
    public boolean enable = true;

    /**
     * Decides in execute which of the two worlds is stepped; it can also be changed from the
     * inspector combo.
     */
    @Param(value = "Tick Mode", choices = { "RB Only", "Ragdoll Only", "Dual" })
    public int tickMode = MODE_RB_ONLY;

    // ── Async Cloth Context Settings ──────────────────────────────────────────────
    @Param(value = "Fix Threshold", min = 0.0f, max = 20.0f)
    public float fixThreshold = 1.0f;

    /**
     * Written to index 0 of the cloth config. Native sees a change only when the config is pushed:
     * on context creation, through applyConfigToLiveContext, or from the inspector.
     */
    @Param(value = "Solver Iter", min = 1, max = 100)
    public int solverIterations = 20;

    /**
     * Besides going to config index 2, this sets the lower bound of referenceDt in
     * computeDynamicFixThreshold.
     */
    @Param(value = "Fixed Timestep", min = 0.001f, max = 0.1f)
    public float fixedTimestep = 1.0f / 60.0f;

    /**
     * Written to index 3 of the cloth config.
     */
    @Param(value = "Cloth Max Substeps", min = 1, max = 8)
    public int clothMaxSubsteps = 8;

    /**
     * Used twice: at index 7 of the cloth config, and as the y world acceleration when physicsMode
     * is 0.
     */
    @Param(value = "Gravity Y", min = -200f, max = 0f)
    public float gravityY = -9.81f;

    @Param("Use Spring Input")
    public boolean useSpringPhysicsInput = true;

    // minPhysicsStepDt: no physics step is taken until at least this much dt
    // has been accumulated.

    public float minPhysicsStepDt = 1.0f / 240.0f;

    // ── Ragdoll Context Settings ──────────────────────────────────────────────────
    @Param(value = "Rag Solver Iter", min = 1, max = 100)
    public int ragSolverIter = 20;

    /**
     * Ragdoll settings reach native as a seven-float world config. stepRagdoll sends it only when
     * the context differs from lastConfiguredRagCtx, and the inspector sends it on edit. Changing
     * these fields any other way has no native effect until the context changes.
     */
    @Param(value = "Rag Max Substeps", min = 1, max = 10000)
    public int ragMaxSubsteps = 1000;

    /**
     * Sent at index 2 of the ragdoll world config. The snapshot extras also record it.
     */
    @Param(value = "Rag Timestep", min = 0.0001f, max = 0.05f)
    public float ragTimestep = 1.0f / 240.0f;

    @Param(value = "Rag Gravity Y", min = -200f, max = 0f)
    public float ragGravityY = -9.81f;

    /**
     * Encoded as 1.0f or 0.0f at index 6 of the ragdoll world config and in the snapshot extras.
     */
    @Param("Rag Ground Enabled")
    public boolean ragGroundEnabled = true;

    @Param(value = "Rag Ground Y", min = -100f, max = 100f)
    public float ragGroundY = -1.0f;

    @Param(value = "Rag Ground Friction", min = 0f, max = 2f)
    public float ragGroundFriction = 0.8f;

    // ── Outputs ───────────────────────────────────────────────────────────────
    @Out("RigidBody")
    public Object outputRigidBody = null;
    /**
     * When enabled, the outputs are the validated input handles, so an invalid or wrongly typed
     * input comes out as null. When disabled, the raw inputs pass through unchanged.
     */
    @Out("Ragdoll")
    public Object outputRagdoll = null;

    // ── Physics frame drop optimization ───────────────────────────────────────
    @Param(value = "Physics Freq Divisor", min = 1, max = 4)
    public int physicsFrequencyDivisor = 1;

    // ── Native handles ────────────────────────────────────────────────────────
    long clothWorldPtr = 0L; // PhysicsCtx pointer
    /**
     * Model pointer that the current cloth context was created for. ensureClothWorld rebuilds the
     * context when the handle's pointer differs from it.
     */
    private long boundClothPmx = 0L;
    /**
     * Non-zero only while a fallback context exists. stepRagdoll compares the active context
     * against it to decide whether to upload the PD config.
     */
    long fallbackBodyPtr = 0L; // RagdollCtx pointer (internal fallback only)
    private long boundFallbackPmx = 0L;
    /**
     * Compared by reference in ensureFallbackBody. A fresh array with equal contents forces a
     * rebuild, while edits made inside the same array do not.
     */
    private float[] boundFallbackConfig = null;

    // ── Runtime state ─────────────────────────────────────────────────────────
    private int loadedSceneVersion = -1;
    /**
     * Together with loadedSceneVersion, this is the cache key that lets syncSceneBoxes skip
     * reloading unchanged boxes into the same context.
     */
    private long loadedSceneCtx = 0L;
    /**
     * Context that last received the ragdoll world config. It is cleared when the fallback is
     * destroyed, so a new context that reuses the same pointer value is configured again.
     */
    private long lastConfiguredRagCtx = 0L;
    /**
     * The MIN_VALUE sentinel matches neither flag value (0 or 1), so the first cloth step on a new
     * context always sends the debug flags.
     */
    private int lastDebugFlags = Integer.MIN_VALUE;
    /**
     * Incremented on every enabled execute, including frames that do not step. With divisor 2,
     * steps can happen only when the counter is even.
     */
    private int physicsFrameCounter = 0;

    // Async physics timing
    private float accumulatedDt = 0.0f;

    // Snapshot support flags and reusable buffers. The instance-level buffers avoid
    // per-call allocation; snapshotWorldAccel is zeroed at the start of each cloth step.
    private static boolean snapshotSupported = true;
    /**
     * These flags are static, so they are shared by every instance. Once a native call throws
     * UnsatisfiedLinkError, that capture stays off for all nodes for the rest of the process.
     */
    private static boolean snapshotPmxCaptureSupported = true;
    private static boolean snapshotHumanoidCaptureSupported = true;
    private static boolean ragdollDebugFrameSupported = true;
    /**
     * Shared zero vector, handed to native whenever a snapshot vector is absent. Nothing in this
     * class writes to it.
     */
    private static final float[] SNAPSHOT_ZERO3 = new float[] { 0.0f, 0.0f, 0.0f };
    /**
     * Returned when a world is not stepped, so the sums in execute add zeros.
     */
    private static final PhaseBreakdown ZERO_BREAKDOWN = new PhaseBreakdown(0f, 0f, 0f);
    /**
     * Reused on every call; recordSnapshotNodePhase overwrites all four entries before each native
     * call.
     */
    private final float[] snapshotExtras = new float[4];
    /**
     * Records the acceleration actually sent to the cloth world, for snapshots; components that
     * were not sent stay zero.
     */
    private final float[] snapshotWorldAccel = new float[3];

    /**
     * Milliseconds spent per phase: enter covers config, input setters and sync-in, compute covers
     * the native step, and extract covers sync-out.
     */
    private record PhaseBreakdown(float enterMs, float computeMs, float extractMs) {}

    /**
     * Converts a nanoTime delta to float milliseconds; for example, 2,500,000 ns gives 2.5 ms.
     */
    private static float elapsedMs(long startNanos) {
        return (System.nanoTime() - startNanos) / 1_000_000.0f;
    }

    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void execute(FrameContext ctx) {
        // The disabled path touches neither the accumulator nor the frame counter, so time spent
        // disabled does not pile up into one large step later. It also publishes no probe values.
        if (!enable) {
            outputRigidBody = inputRigidBody;
            outputRagdoll = inputRagdoll;
            return;
        }

        // A handle is used only when it has the right type and reports valid. Otherwise it is
        // null, which makes the step methods return ZERO_BREAKDOWN and sets that output to null.
        RigidBodyHandle rbHandle = inputRigidBody instanceof RigidBodyHandle rh && rh.isValid() ? rh : null;
        RagdollHandle ragHandle = inputRagdoll instanceof RagdollHandle ragH && ragH.isValid() ? ragH : null;

        // MODE_DUAL sets both flags, so dual mode steps both worlds with the same accumulated dt.
        final boolean doCloth = (tickMode == MODE_RB_ONLY)
                || (tickMode == MODE_DUAL);
        final boolean doRagdoll = (tickMode == MODE_RAGDOLL_ONLY)
                || (tickMode == MODE_DUAL);

        // Lazy-init cloth world context
        if (doCloth)
            ensureClothWorld(rbHandle);

        // Release fallback body when external ragdoll exists
        if (doRagdoll && ragHandle != null && ragHandle.getRagdollCtxPtr() != 0L) {
            // The fallback is released as soon as a handle supplies its own context, even on a
            // frame that does not step, so the two never coexist while stepping.
            destroyFallbackBody();
        }

        // Clamped to at least 1 so the modulo below can never divide by zero.
        int divisor = Math.max(1, physicsFrequencyDivisor);
        // Negative dt is clamped to zero so it cannot shrink the accumulator.
        accumulatedDt += Math.max(0.0f, ctx.dt);
        physicsFrameCounter++;
        // Example: at 60 fps, dt is about 0.0167, which is at least 1/240, so divisor 1 steps
        // every frame; divisor 2 steps every second frame with about 0.033 s accumulated. At 480
        // fps, one frame (about 0.0021) is below 1/240, so a step waits until about two frames
        // have built up.
        boolean shouldStep = accumulatedDt >= minPhysicsStepDt && (divisor <= 1 || physicsFrameCounter % divisor == 0);

        float enterMs = 0.0f;
        float computeMs = 0.0f;
        float extractMs = 0.0f;
        if (shouldStep) {
            // ctx.dt is swapped for the accumulated total so the step methods and snapshots see
            // the time actually being simulated. It is restored afterwards so later nodes still
            // see the real frame dt.
            float savedDt = ctx.dt;
            ctx.dt = accumulatedDt;
            // Cleared before stepping, so the next interval starts from zero whatever the step
            // methods do.
            accumulatedDt = 0.0f;
            // In dual mode the ragdoll is stepped before the cloth, and the probe timings are the
            // sums of both.
            PhaseBreakdown ragBreakdown = doRagdoll ? stepRagdoll(ragHandle, ctx) : ZERO_BREAKDOWN;
            PhaseBreakdown clothBreakdown = doCloth ? stepCloth(rbHandle, ctx) : ZERO_BREAKDOWN;
            enterMs = ragBreakdown.enterMs() + clothBreakdown.enterMs();
            computeMs = ragBreakdown.computeMs() + clothBreakdown.computeMs();
            extractMs = ragBreakdown.extractMs() + clothBreakdown.extractMs();
            ctx.dt = savedDt;
        }
        // Probe keys are written on every enabled frame, with zero timings on frames that did not
        // step.
        ctx.put(GraphExecutor.CTX_NODE_PROBE_DETAIL_LABEL, tickModeLabel());
        ctx.put(GraphExecutor.CTX_NODE_PROBE_ENTER_MS, enterMs);
        ctx.put(GraphExecutor.CTX_NODE_PROBE_COMPUTE_MS, computeMs);
        ctx.put(GraphExecutor.CTX_NODE_PROBE_EXTRACT_MS, extractMs);

        outputRigidBody = rbHandle;
        outputRagdoll = ragHandle;
    }

    /**
     * Short tag used as the probe's detail label.
     */
    private String tickModeLabel() {
        return switch (tickMode) {
            case MODE_RB_ONLY -> "rb";
            case MODE_RAGDOLL_ONLY -> "rag";
            default -> "dual";
        };
    }

    /**
     * Build the cloth context config array passed to dfPhysicsCtxSetConfig().
     * Index 0 is the solver iteration count, 2 the timestep, 3 the max substeps
     * and 7 the gravity Y; the remaining entries are fixed values.
     */
    private float[] buildConfig() {
        // Builds a fresh 14-entry array on every call. Only indices 0, 2, 3 and 7 come from
        // params; the others are fixed values passed through as they stand.
        return new float[] {
                (float) solverIterations, // [0]
                32768.0f, // [1]
                fixedTimestep, // [2]
                (float) clothMaxSubsteps, // [3]
                0.0f, // [4]
                0.0f, // [5]
                0.0f, // [6]
                gravityY, // [7]
                0.0f, // [8]
                200.0f, // [9]
                1.0f, // [10]
                200.0f, // [11]
                -1.0f, // [12]
                0.8f // [13]
        };
    }

    /** Push current inspector parameters to the live cloth native context. */
    public void applyConfigToLiveContext() {
        // Does nothing before the cloth context exists; only the cloth config is pushed here, and
        // the ragdoll config is not.
        if (clothWorldPtr != 0L) {
            DataFlowBridge.dfPhysicsCtxSetConfig(clothWorldPtr, buildConfig());
        }
    }

    /**
     * A null handle keeps any existing context. If creation returns 0, boundClothPmx is still set,
     * but the zero pointer fails the early return below, so creation is retried on the next call.
     */
    private void ensureClothWorld(RigidBodyHandle rbHandle) {
        if (rbHandle == null)
            return;
        long pmx = rbHandle.getPmxPtr();
        if (clothWorldPtr != 0L && boundClothPmx == pmx)
            return;

        // The old context must be destroyed before the replacement is created, because it belongs
        // to a different model pointer.
        destroyClothWorld();
        clothWorldPtr = DataFlowBridge.dfPhysicsCtxCreate(pmx, 1);
        boundClothPmx = pmx;
        if (clothWorldPtr != 0L) {
            DataFlowBridge.dfPhysicsCtxSetConfig(clothWorldPtr, buildConfig());
        }
    }

    private static boolean fixThresholdSupported = true;
    private static boolean worldAccelSupported = true;
    private static boolean analyticalVelSupported = true;
    private static boolean debugFrameSupported = true;
    private static boolean debugFlagsSupported = true;
    private static boolean debugTransportShiftScaleSupported = true;
    private boolean missingSmoothWorldOffsetWarned = false;
    private boolean missingSmoothVelocityWarned = false;

    /**
     * Returns -1 when the frame context has no debug frame id.
     */
    private static int getDebugFrame(FrameContext ctx) {
        return ctx.get("physicsDebugFrameId", -1);
    }

    /**
     * Callers pass world kind 1 with phase codes 100–103 for cloth, and world kind 2 with 200–202
     * for ragdoll, at the points around sync-in, step and sync-out. The four extras carry
     * world-specific settings.
     */
    private void recordSnapshotNodePhase(FrameContext ctx,
                                         int worldKind,
                                         int phase,
                                         long ctxHandle,
                                         float[] worldOffset,
                                         float[] analyticalVel,
                                         float[] worldAccel,
                                         float extra0,
                                         float extra1,
                                         float extra2,
                                         float extra3) {
        // Turned off for good after the first missing-symbol error; from then on this method is a
        // cheap no-op.
        if (!snapshotSupported) return;
        try {
            snapshotExtras[0] = extra0;
            snapshotExtras[1] = extra1;
            snapshotExtras[2] = extra2;
            snapshotExtras[3] = extra3;
            int debugFrame = getDebugFrame(ctx);
            // Defaults to 1, the same default stepCloth uses, so the snapshot records the mode
            // that step actually applied.
            int physicsMode = ctx.get("physicsMode", 1);
            DataFlowBridge.dfPhysicsSnapshotRecordNodePhase(
                    debugFrame,
                    worldKind,
                    phase,
                    ctxHandle,
                    ctx.dt,
                    tickMode,
                    physicsMode,
                    worldOffset != null ? worldOffset : SNAPSHOT_ZERO3,
                    analyticalVel != null ? analyticalVel : SNAPSHOT_ZERO3,
                    worldAccel != null ? worldAccel : SNAPSHOT_ZERO3,
                    snapshotExtras);
        } catch (UnsatisfiedLinkError e) {
            // Any missing native symbol disables snapshot recording for every instance, because
            // the flag is static.
            snapshotSupported = false;
        }
    }

    private void captureSnapshotPmxSkel(FrameContext ctx,
                                        int worldKind,
                                        int phase,
                                        long ctxHandle,
                                        long pmx,
                                        long bones) {
        // Skips the capture when either pointer is zero, so native never receives a null model or
        // bone pointer.
        if (!snapshotPmxCaptureSupported || pmx == 0L || bones == 0L) return;
        try {
            DataFlowBridge.dfPhysicsSnapshotCapturePmxSkel(
                    getDebugFrame(ctx),
                    worldKind,
                    phase,
                    ctxHandle,
                    pmx,
                    bones);
        } catch (UnsatisfiedLinkError e) {
            snapshotPmxCaptureSupported = false;
        }
    }

    private void captureSnapshotHumanoid(FrameContext ctx,
                                         int worldKind,
                                         int phase,
                                         long ctxHandle,
                                         long pmx,
                                         long humanoidBuf) {
        // Works like captureSnapshotPmxSkel, but for the ragdoll's humanoid buffer.
        if (!snapshotHumanoidCaptureSupported || pmx == 0L || humanoidBuf == 0L) return;
        try {
            DataFlowBridge.dfPhysicsSnapshotCaptureHumanoid(
                    getDebugFrame(ctx),
                    worldKind,
                    phase,
                    ctxHandle,
                    pmx,
                    humanoidBuf);
        } catch (UnsatisfiedLinkError e) {
            snapshotHumanoidCaptureSupported = false;
        }
    }

    /**
     * Returns the stored array itself rather than a copy. Any array of three or more entries is
     * accepted, and only the first three are used.
     */
    private static float[] getVec3(FrameContext ctx, String key) {
        Object obj = ctx.get(key);
        return obj instanceof float[] vec && vec.length >= 3 ? vec : null;
    }

    private static float length3(float[] vec) {
        // A null vector counts as length zero, so an absent velocity or acceleration adds nothing
        // to the threshold.
        if (vec == null) return 0.0f;
        return (float) Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
    }

    private static float distance3(float[] a, float[] b) {
        // If either point is missing the distance is 0; the fix threshold relies on this when no
        // target position is published.
        if (a == null || b == null) return 0.0f;
        float dx = a[0] - b[0];
        float dy = a[1] - b[1];
        float dz = a[2] - b[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Example: with fixThreshold 1, dt and fixedTimestep both 1/60, speed 3, accel 10 and target
     * lag 4, the travel allowance is 0.1, the accel allowance is about 0.0028, and the lag
     * allowance is (4-1)*0.5 = 1.5. The result is max(1, 1.853) = 1.853. With a lag of 2, the
     * total is 0.853, so the base 1 wins.
     */
    private float computeDynamicFixThreshold(FrameContext ctx,
                                             float[] worldOffset,
                                             float[] analyticalVel,
                                             float[] worldAccel) {
        float baseThreshold = fixThreshold;
        // When no smoothed position was published, no lag can be measured, so the manual base
        // value is used as it is.
        if (worldOffset == null) return baseThreshold;

        float dt = Math.max(0.0f, ctx.dt);
        // Never smaller than fixedTimestep, so very short frames still give a useful allowance.
        float referenceDt = Math.max(dt, fixedTimestep);
        float speed = length3(analyticalVel);
        float accel = length3(worldAccel);
        float targetLag = distance3(worldOffset, getVec3(ctx, CTX_PHYSICS_ENTITY_TARGET_POS));

        float travelAllowance = speed * referenceDt * 2.0f;
        float accelAllowance = accel * referenceDt * referenceDt;
        float lagAllowance = Math.max(0.0f, targetLag - baseThreshold) * 0.5f;
        // The 0.25 floor plus the allowances can only raise the threshold; the result is never
        // below the manual base.
        return Math.max(baseThreshold, 0.25f + travelAllowance + accelAllowance + lagAllowance);
    }

    /**
     * When set, the transport-frame debug flag is passed to the cloth world and the
     * entity acceleration is not fed into it.
     */
    private boolean shouldDisableTransportFrame(FrameContext ctx) {
        return Boolean.TRUE.equals(ctx.get(CTX_PHYSICS_DISABLE_TRANSPORT));
    }

    /**
     * Order matters. Debug flags, world offset, debug frame, velocity, acceleration and fix
     * threshold are all set before bones are synced in. The step follows, and then the bones are
     * synced back out, so the step always sees this frame's motion inputs.
     */
    private PhaseBreakdown stepCloth(RigidBodyHandle rbHandle, FrameContext ctx) {
        if (rbHandle == null || clothWorldPtr == 0L) return ZERO_BREAKDOWN;
        long bones = rbHandle.getBonesPtr();
        // These default to the shared zero vector and are replaced only when a value was actually
        // sent, so snapshots record what the native world received.
        float[] worldOffset = SNAPSHOT_ZERO3;
        float[] analyticalVel = SNAPSHOT_ZERO3;
        // Reset here because the gravity branch writes only the y component and the zero branch
        // writes nothing.
        snapshotWorldAccel[0] = 0.0f;
        snapshotWorldAccel[1] = 0.0f;
        snapshotWorldAccel[2] = 0.0f;
        float enterMs = 0.0f;

        // 1. World Offset: use only the project-standard SmoothDamp world position.
        float[] smoothWorldOffset = getVec3(ctx, CTX_PHYSICS_ENTITY_POS);
        // Controls both the native debug flag and whether the entity acceleration is used.
        boolean disableTransportFrame = shouldDisableTransportFrame(ctx);
        if (debugFlagsSupported) {
            int debugFlags = disableTransportFrame ? DF_PHYSICS_DEBUG_DISABLE_TRANSPORT_FRAME : 0;
            // Flags are sent only when they change. lastDebugFlags is updated only after the call
            // succeeds, so a failed call is not remembered as sent.
            if (debugFlags != lastDebugFlags) {
                try {
                    long callStart = System.nanoTime();
                    DataFlowBridge.dfPhysicsSetDebugFlags(clothWorldPtr, debugFlags);
                    enterMs += elapsedMs(callStart);
                    lastDebugFlags = debugFlags;
                } catch (UnsatisfiedLinkError e) {
                    debugFlagsSupported = false;
                }
            }
        }
        // If the position is absent, no offset is sent this frame, so the cloth world keeps
        // whatever offset it had. The warning prints once per node instance.
        if (smoothWorldOffset != null) {
            long callStart = System.nanoTime();
            DataFlowBridge.dfPhysicsSetWorldOffset(
                    clothWorldPtr,
                    smoothWorldOffset[0],
                    smoothWorldOffset[1],
                    smoothWorldOffset[2]);
            enterMs += elapsedMs(callStart);
            worldOffset = smoothWorldOffset;
        } else if (!missingSmoothWorldOffsetWarned) {
            missingSmoothWorldOffsetWarned = true;
            System.out.println("[PhysicsWorld] Missing physicsEntityPos; cloth now requires SmoothDamp worldOffset input.");
        }

        // 2. Debug frame ID (diagnostic)
        if (debugFrameSupported) {
            // The frame id is sent on every step, so native diagnostics can be matched against the
            // snapshot records for the same frame.
            try {
                long callStart = System.nanoTime();
                DataFlowBridge.dfPhysicsSetDebugFrame(clothWorldPtr, getDebugFrame(ctx));
                enterMs += elapsedMs(callStart);
            } catch (UnsatisfiedLinkError e) {
                debugFrameSupported = false;
            }
        }

        // 3. Analytical Velocity: use only the project-standard SmoothDamp linear velocity entityVel.
        if (analyticalVelSupported) {
            // The try block also covers the zero-velocity call, so a missing symbol on either path
            // disables the setter for all instances.
            try {
                float[] entityVel = getVec3(ctx, CTX_PHYSICS_ENTITY_VEL);
                if (entityVel != null) {
                    long callStart = System.nanoTime();
                    DataFlowBridge.dfPhysicsSetWorldAnalyticalVel(
                            clothWorldPtr, entityVel[0], entityVel[1], entityVel[2]);
                    enterMs += elapsedMs(callStart);
                    analyticalVel = entityVel;
                } else {
                    if (!missingSmoothVelocityWarned) {
                        missingSmoothVelocityWarned = true;
                        System.out.println("[PhysicsWorld] Missing physicsEntityVel; cloth analyticalVel is zero until SmoothDamp input arrives.");
                    }
                    // Zero is sent explicitly so that a velocity from an earlier frame does not
                    // stay in the cloth world.
                    long callStart = System.nanoTime();
                    DataFlowBridge.dfPhysicsSetWorldAnalyticalVel(clothWorldPtr, 0f, 0f, 0f);
                    enterMs += elapsedMs(callStart);
                }
            } catch (UnsatisfiedLinkError e) {
                analyticalVelSupported = false;
            }
        }

        // 4. World Accel: gravity mode uses the fixed world vector, follow mode uses
        //    the entity acceleration from the frame context.
        int physicsMode = ctx.get("physicsMode", 1);
        // When the transport frame is disabled, acceleration is treated as absent. This affects
        // both the follow-mode acceleration and the accel allowance of the fix threshold.
        float[] entityAccel = disableTransportFrame ? null : getVec3(ctx, CTX_PHYSICS_ENTITY_ACCEL);

        if (worldAccelSupported) {
            try {
                // Mode 0 always applies the fixed gravity vector. Any other mode uses the entity
                // acceleration, or zero when it is absent.
                if (physicsMode == 0) {
                    long callStart = System.nanoTime();
                    DataFlowBridge.dfPhysicsSetWorldAccel(clothWorldPtr, 0.0f, gravityY, 0.0f);
                    enterMs += elapsedMs(callStart);
                    snapshotWorldAccel[1] = gravityY;
                } else if (entityAccel != null) {
                    long callStart = System.nanoTime();
                    DataFlowBridge.dfPhysicsSetWorldAccel(
                            clothWorldPtr, entityAccel[0], entityAccel[1], entityAccel[2]);
                    enterMs += elapsedMs(callStart);
                    snapshotWorldAccel[0] = entityAccel[0];
                    snapshotWorldAccel[1] = entityAccel[1];
                    snapshotWorldAccel[2] = entityAccel[2];
                } else {
                    long callStart = System.nanoTime();
                    DataFlowBridge.dfPhysicsSetWorldAccel(clothWorldPtr, 0.0f, 0.0f, 0.0f);
                    enterMs += elapsedMs(callStart);
                }
            } catch (UnsatisfiedLinkError e) {
                worldAccelSupported = false;
            }
        }

        // 5. FixThreshold: use the manual base threshold plus a dynamic cushion driven by
        //    visible transport speed, acceleration, and remaining distance to the target.
        float liveFixThreshold = computeDynamicFixThreshold(ctx, smoothWorldOffset, analyticalVel, entityAccel);
        // The threshold is computed every step even when the setter is unsupported, because the
        // snapshots below still record it.
        if (fixThresholdSupported) {
            try {
                long callStart = System.nanoTime();
                DataFlowBridge.dfPhysicsSetFixThreshold(clothWorldPtr, liveFixThreshold);
                enterMs += elapsedMs(callStart);
            } catch (UnsatisfiedLinkError e) {
                fixThresholdSupported = false;
            }
        }

        // Snapshot taken before sync-in. The extras hold solverIterations, fixedTimestep, the
        // manual threshold and the live threshold, in that order.
        recordSnapshotNodePhase(
                ctx,
                1,
                100,
                clothWorldPtr,
                worldOffset,
                analyticalVel,
                snapshotWorldAccel,
                solverIterations,
                fixedTimestep,
                fixThreshold,
                liveFixThreshold);

        // The skeleton is captured before sync-in and again after sync-out, with phase codes 100
        // and 101 respectively.
        captureSnapshotPmxSkel(ctx, 1, 100, clothWorldPtr, rbHandle.getPmxPtr(), bones);
        // Sync bone transforms IN to the cloth world
        long callStart = System.nanoTime();
        // Bones must be pushed into the cloth world before the step, so it simulates from the
        // current pose.
        DataFlowBridge.dfPhysicsSyncTo(clothWorldPtr, bones);
        enterMs += elapsedMs(callStart);
        recordSnapshotNodePhase(
                ctx,
                1,
                101,
                clothWorldPtr,
                worldOffset,
                analyticalVel,
                snapshotWorldAccel,
                solverIterations,
                fixedTimestep,
                fixThreshold,
                liveFixThreshold);

        // Step physics (native) with the accumulated dt
        callStart = System.nanoTime();
        // ctx.dt here is the accumulated dt set by execute, not the raw frame dt.
        DataFlowBridge.dfPhysicsStep(clothWorldPtr, ctx.dt);
        float computeMs = elapsedMs(callStart);
        recordSnapshotNodePhase(
                ctx,
                1,
                102,
                clothWorldPtr,
                worldOffset,
                analyticalVel,
                snapshotWorldAccel,
                solverIterations,
                fixedTimestep,
                fixThreshold,
                liveFixThreshold);

        // Sync bone transforms OUT (cloth result → bones)

        callStart = System.nanoTime();
        // Writes the simulated result back into the same bone buffer that was synced in.
        DataFlowBridge.dfPhysicsSyncFrom(clothWorldPtr, bones);
        float extractMs = elapsedMs(callStart);
        captureSnapshotPmxSkel(ctx, 1, 101, clothWorldPtr, rbHandle.getPmxPtr(), bones);
        recordSnapshotNodePhase(
                ctx,
                1,
                103,
                clothWorldPtr,
                worldOffset,
                analyticalVel,
                snapshotWorldAccel,
                solverIterations,
                fixedTimestep,
                fixThreshold,
                liveFixThreshold);
        return new PhaseBreakdown(enterMs, computeMs, extractMs);
    }

    /**
     * The world config, scene boxes and snapshots are set before the native step, and the results
     * are written to the humanoid buffer after it. The context pointer is then published under
     * "ragdollCtxPtr" for other nodes.
     */
    private PhaseBreakdown stepRagdoll(RagdollHandle ragHandle, FrameContext ctx) {
        if (ragHandle == null)
            return ZERO_BREAKDOWN;

        // Priority 1: context supplied by the ragdoll handle
        long ragCtx = ragHandle.getRagdollCtxPtr();

        // Priority 2: internal lazily-created fallback body
        if (ragCtx == 0L) {
            // The fallback may stay at 0 when the handle has no config floats; the check below
            // then skips stepping.
            ensureFallbackBody(ragHandle);
            ragCtx = fallbackBodyPtr;
        }
        // Without any context there is nothing to step, so no timing is reported.
        if (ragCtx == 0L)
            return ZERO_BREAKDOWN;

        // Debug frame ID (diagnostic)
        float enterMs = 0.0f;
        if (ragdollDebugFrameSupported) {
            try {
                long callStart = System.nanoTime();
                DataFlowBridge.dfRagdollSetDebugFrame(ragCtx, getDebugFrame(ctx));
                enterMs += elapsedMs(callStart);
            } catch (UnsatisfiedLinkError e) {
                ragdollDebugFrameSupported = false;
            }
        }

        // Upload PD configs when using the fallback body
        if (ragCtx == fallbackBodyPtr) {
            // These PD values are fixed and uploaded on every step while the fallback is in use;
            // they are never cached.
            float[] pdConfig = { 1.0f, 0.0f, 0.85f, 0.05f, 50.0f, 0.5f, 1000.0f, 100.0f, 5000.0f };
            long callStart = System.nanoTime();
            DataFlowBridge.dfRagdollSetPdConfig(ragCtx, pdConfig);
            enterMs += elapsedMs(callStart);
        }

        // Configure world
        if (ragCtx != lastConfiguredRagCtx) {
            // Field order: gravity Y, solver iterations, timestep, max substeps, ground Y, ground
            // friction, ground flag. The inspector builds the same order.
            float[] cfg = new float[] {
                    ragGravityY,
                    (float) ragSolverIter,
                    ragTimestep,
                    (float) ragMaxSubsteps,
                    ragGroundY,
                    ragGroundFriction,
                    ragGroundEnabled ? 1.0f : 0.0f
            };
            long callStart = System.nanoTime();
            DataFlowBridge.dfRagdollSetWorldConfig(ragCtx, cfg);
            enterMs += elapsedMs(callStart);
            // Remembering the context here means the config is sent only once per context rather
            // than on every step.
            lastConfiguredRagCtx = ragCtx;
        }

        // Sync scene boxes
        enterMs += syncSceneBoxes(ragCtx);

        // Used only for snapshot records; the ragdoll world is not given a world offset here.
        float[] worldOffset = getVec3(ctx, CTX_PHYSICS_ENTITY_POS);
        if (worldOffset == null) {
            worldOffset = SNAPSHOT_ZERO3;
        }
        recordSnapshotNodePhase(
                ctx,
                2,
                200,
                ragCtx,
                worldOffset,
                SNAPSHOT_ZERO3,
                SNAPSHOT_ZERO3,
                ragSolverIter,
                ragTimestep,
                ragMaxSubsteps,
                ragGroundEnabled ? 1.0f : 0.0f);
        // The humanoid buffer is captured before the step and again after sync-back, with phases
        // 200 and 201.
        captureSnapshotHumanoid(ctx, 2, 200, ragCtx, ragHandle.getPmxPtr(), ragHandle.getHumanoidBufPtr());
        // Step the ragdoll once per tick with the accumulated dt.
        long callStart = System.nanoTime();
        // Unlike the cloth path, this step needs no sync-in; the results are written back to the
        // humanoid buffer afterwards.
        DataFlowBridge.dfRagdollStep(ragCtx, ctx.dt);
        float computeMs = elapsedMs(callStart);
        recordSnapshotNodePhase(
                ctx,
                2,
                201,
                ragCtx,
                worldOffset,
                SNAPSHOT_ZERO3,
                SNAPSHOT_ZERO3,
                ragSolverIter,
                ragTimestep,
                ragMaxSubsteps,
                ragGroundEnabled ? 1.0f : 0.0f);

        // Sync results back to the humanoid buffer
        callStart = System.nanoTime();
        // Results go to the handle's humanoid buffer even when the fallback context did the
        // stepping.
        DataFlowBridge.dfRagdollSyncToHumanoid(ragCtx, ragHandle.getHumanoidBufPtr());
        float extractMs = elapsedMs(callStart);
        captureSnapshotHumanoid(ctx, 2, 201, ragCtx, ragHandle.getPmxPtr(), ragHandle.getHumanoidBufPtr());
        recordSnapshotNodePhase(
                ctx,
                2,
                202,
                ragCtx,
                worldOffset,
                SNAPSHOT_ZERO3,
                SNAPSHOT_ZERO3,
                ragSolverIter,
                ragTimestep,
                ragMaxSubsteps,
                ragGroundEnabled ? 1.0f : 0.0f);

        // Publish ctx pointer to frame context for other nodes
        ctx.put("ragdollCtxPtr", ragCtx);

        return new PhaseBreakdown(enterMs, computeMs, extractMs);
    }

    // ── Fallback body management ──────────────────────────────────────────────

    private void ensureFallbackBody(RagdollHandle ragHandle) {
        // The config floats come from the handle, and their array identity decides whether the
        // fallback must be rebuilt.
        long pmx = ragHandle.getPmxPtr();
        float[] configFloats = ragHandle.getConfigFloats();

        // Reused only if it exists and both the model pointer and the config array are the same
        // objects it was built from.
        if (fallbackBodyPtr != 0L &&
                boundFallbackPmx == pmx &&
                configFloats == boundFallbackConfig) {
            return;
        }

        // Any existing fallback is destroyed even when no replacement can be built, so null config
        // floats leave no fallback at all.
        destroyFallbackBody();

        // Fallback body uses raw config floats if available
        if (configFloats != null) {
            fallbackBodyPtr = DataFlowBridge.dfRagdollCtxCreate(pmx, configFloats, 1);
            boundFallbackPmx = pmx;
            boundFallbackConfig = configFloats;
        }
    }

    // ── Scene box sync ────────────────────────────────────────────────────────

    /**
     * Sync SceneBoxes input to a ragdoll context if boxes have changed.
     * Returns the native call time consumed by clear/add operations.
     */
    private float syncSceneBoxes(long ragCtx) {
        // Anything other than SceneBoxData leaves the context's current boxes as they are.
        if (!(inputSceneBoxes instanceof TerrainScannerNode.SceneBoxData sbd))
            return 0.0f;
        // Boxes are reloaded only when the version or the context changes.
        if (sbd.version == loadedSceneVersion && ragCtx == loadedSceneCtx)
            return 0.0f;

        float nativeMs = 0.0f;
        long callStart = System.nanoTime();
        // Cleared first, so a new version replaces the old set instead of adding to it.
        DataFlowBridge.dfRagdollClearSceneBoxes(ragCtx);
        nativeMs += elapsedMs(callStart);
        int count = sbd.getBoxCount();
        for (int i = 0; i < count; i++) {
            callStart = System.nanoTime();
            DataFlowBridge.dfRagdollAddSceneBox(ragCtx, sbd.getPhysicsData(i));
            nativeMs += elapsedMs(callStart);
        }
        // The cache key is updated after loading, even when the count is zero, so an empty set is
        // not reloaded every step.
        loadedSceneVersion = sbd.version;
        loadedSceneCtx = ragCtx;
        System.out.printf("[PhysicsWorld] Loaded %d scene boxes (v%d)%n", count, sbd.version);
        return nativeMs;
    }

    /**
     * Public helper: reset the cloth world's physics state without changing the
     * world offset.
     */
    public void resetClothPhysics() {
        // NaN marks every coordinate as not given, so the current offset is kept.
        resetClothPhysicsTo(Float.NaN, Float.NaN, Float.NaN);
    }

    /**
     * Reset the cloth world, first setting the world offset when all three
     * coordinates are given (not NaN).
     */
    public void resetClothPhysicsTo(float worldX, float worldY, float worldZ) {
        if (clothWorldPtr != 0L) {
            // If any single coordinate is NaN, the offset is left unchanged and only the reset
            // runs.
            if (!Float.isNaN(worldX) && !Float.isNaN(worldY) && !Float.isNaN(worldZ)) {
                DataFlowBridge.dfPhysicsSetWorldOffset(clothWorldPtr, worldX, worldY, worldZ);
            }
            DataFlowBridge.dfPhysicsReset(clothWorldPtr);
        }
    }

    /**
     * Call when a large position snap/teleport is detected.
     * Forwarded to the external ragdoll context and to the internal fallback body.
     */
    public void notifyRagdollTeleport() {
        // Both contexts may be notified, but after execute has run they do not coexist, because an
        // external context triggers destroyFallbackBody there.
        if (inputRagdoll instanceof RagdollHandle rh && rh.getRagdollCtxPtr() != 0L) {
            DataFlowBridge.dfRagdollNotifyTeleport(rh.getRagdollCtxPtr());
        }
        if (fallbackBodyPtr != 0L) {
            DataFlowBridge.dfRagdollNotifyTeleport(fallbackBodyPtr);
        }
    }

    // ── Destroy ───────────────────────────────────────────────────────────────

    @Override
    public void destroy() {
        // Releases both native contexts; each destroy method is a no-op when its pointer is
        // already 0.
        destroyClothWorld();
        destroyFallbackBody();
    }

    private void destroyClothWorld() {
        if (clothWorldPtr != 0L) {
            DataFlowBridge.dfPhysicsCtxDestroy(clothWorldPtr);
            clothWorldPtr = 0L;
            boundClothPmx = 0L;
            // Resetting the flag cache makes the next context receive its debug flags on its first
            // step.
            lastDebugFlags = Integer.MIN_VALUE;
        }
    }

    private void destroyFallbackBody() {
        if (fallbackBodyPtr != 0L) {
            DataFlowBridge.dfRagdollCtxDestroy(fallbackBodyPtr);
            fallbackBodyPtr = 0L;
            // boundFallbackConfig is not cleared, but the fallbackBodyPtr test in
            // ensureFallbackBody already forces a rebuild. A new context may get the same
            // pointer, so world config and scene boxes are sent again.
            boundFallbackPmx = 0L;
            // This also makes a later external context with the same pointer value receive its
            // world config again.
            lastConfiguredRagCtx = 0L;
            loadedSceneCtx = 0L;
        }
    }

    // ── Live Node helper ──────────────────────────────────────────────────────

    private PhysicsWorldNode getLiveNode(
            LiveGraphManager manager) {
        // Finds the node with this id in the running graph. It returns null when there is no live
        // graph or the node there is a different type.
        Graph live = manager.getLiveGraph();
        if (live == null)
            return null;
        Node n = live.getNode(getId());
        return (n instanceof PhysicsWorldNode pw) ? pw : null;
    }

    /**
     * Get the resident ragdoll context for live edits.
     * Priority: mounted external context -> live internal fallback context.
     * Returns 0 when both are unavailable.
     */
    private long getRagdollCtx(PhysicsWorldNode live) {
        // Matches stepRagdoll's priority: an external context from the live node's ragdoll input
        // first, then its fallback.
        if (live == null)
            return 0L;
        if (live.inputRagdoll instanceof RagdollHandle rh && rh.getRagdollCtxPtr() != 0L) {
            return rh.getRagdollCtxPtr();
        }
        return live.fallbackBodyPtr;
    }

    // ── Inspector ─────────────────────────────────────────────────────────────

    /**
     * Apply a checkbox change: update the editor draft and, if connected, the live
     * node.
     */
    private static void liveToggle(String label, boolean current,
            Consumer<Boolean> setDraft,
            Consumer<Boolean> setLive) {
        // ImGui.checkbox returns true when clicked, so the new value is the negation of the value
        // passed in.
        if (ImGui.checkbox(label, current)) {
            boolean v = !current;
            setDraft.accept(v);
            if (setLive != null)
                setLive.accept(v);
        }
    }

    @Override
    public void renderInspector(LiveGraphManager manager) {
        // Edits always go to this editor instance. When a live copy exists, the same value is
        // written to it as well, so changes take effect without reloading the graph.
        PhysicsWorldNode live = getLiveNode(manager);

        if (section("Mode", true)) {
            // The combo index is stored directly as tickMode because its items follow the mode
            // constants' order.
            ImInt modeVal = new ImInt(tickMode);
            if (ImGui.combo("Tick Mode", modeVal,
                    new String[] { "RB Only", "Ragdoll Only", "Dual" })) {
                tickMode = modeVal.get();
                if (live != null) {
                    live.tickMode = tickMode;
                }
            }
            liveToggle("Enable", enable,
                    v -> enable = v,
                    live != null ? v -> live.enable = v : null);
        }

        if (section("Cloth World (60Hz RB)", true)) {
            // These holders are shared by all sliders in this section, so each one is loaded with
            // its field's value before its slider is drawn.
            ImInt iv = new ImInt();
            ImFloat fv = new ImFloat();
            // Collects changes from all sliders so the cloth config is pushed at most once per
            // inspector frame.
            boolean clothChanged = false;

            iv.set(solverIterations);
            if (ImGui.sliderInt("Solver Iter##cloth", iv.getData(), 1, 100)) {
                solverIterations = iv.get();
                if (live != null)
                    live.solverIterations = solverIterations;
                clothChanged = true;
            }
            fv.set(fixedTimestep);
            if (ImGui.sliderFloat("Timestep##cloth", fv.getData(), 0.001f, 0.1f, "%.4f")) {
                fixedTimestep = fv.get();
                if (live != null)
                    live.fixedTimestep = fixedTimestep;
                clothChanged = true;
            }
            iv.set(clothMaxSubsteps);
            if (ImGui.sliderInt("Max Substeps##cloth", iv.getData(), 1, 8)) {
                clothMaxSubsteps = iv.get();
                if (live != null)
                    live.clothMaxSubsteps = clothMaxSubsteps;
                clothChanged = true;
            }
            fv.set(gravityY);
            if (ImGui.sliderFloat("Gravity Y##cloth", fv.getData(), -200f, 0f, "%.2f")) {
                gravityY = fv.get();
                if (live != null)
                    live.gravityY = gravityY;
                clothChanged = true;
            }
            // buildConfig runs on the live node, whose fields were just given the same values, so
            // native receives the edited settings.
            if (clothChanged && live != null && live.clothWorldPtr != 0L) {
                DataFlowBridge.dfPhysicsCtxSetConfig(live.clothWorldPtr, live.buildConfig());
            }
        }

        if (section("Ragdoll World (240Hz Body)", true)) {
            // Zero when there is no live node or no ragdoll context, in which case sliders change
            // only the fields.
            long ragCtx = getRagdollCtx(live);

            if (ragCtx != 0L) {
                // ── Info bar ──
                float[] info = DataFlowBridge.dfRagdollGetWorldConfig(ragCtx);
                // The line is shown only when native returns at least ten entries, because indices
                // up to 9 are read for the labelled counts and scale.
                if (info != null && info.length >= 10) {
                    ImGui.textColored(0.5f, 0.9f, 1.0f, 1.0f,
                            String.format("Bodies: %d  Joints: %d  SceneBoxes: %d  Scale: %.3f",
                                    (int) info[7], (int) info[8], (int) info[9], info[6]));
                }
            }

            boolean ragChanged = false;
            ImInt iv = new ImInt();
            ImFloat fv = new ImFloat();

            // ── World Config sliders ──
            fv.set(ragGravityY);
            if (ImGui.sliderFloat("Gravity Y##rag", fv.getData(), -200f, 0f, "%.2f")) {
                ragGravityY = fv.get();
                if (live != null)
                    live.ragGravityY = ragGravityY;
                ragChanged = true;
            }
            iv.set(ragSolverIter);
            if (ImGui.sliderInt("Solver Iter##rag", iv.getData(), 1, 100)) {
                ragSolverIter = iv.get();
                if (live != null)
                    live.ragSolverIter = ragSolverIter;
                ragChanged = true;
            }
            fv.set(ragTimestep);
            if (ImGui.sliderFloat("Timestep##rag", fv.getData(), 0.0001f, 0.05f, "%.5f")) {
                ragTimestep = fv.get();
                if (live != null)
                    live.ragTimestep = ragTimestep;
                ragChanged = true;
            }
            iv.set(ragMaxSubsteps);
            if (ImGui.sliderInt("Max Substeps##rag", iv.getData(), 1, 10000)) {
                ragMaxSubsteps = iv.get();
                if (live != null)
                    live.ragMaxSubsteps = ragMaxSubsteps;
                ragChanged = true;
            }
            // Toggles the draft flag and mirrors it to the live node; ragChanged ensures the new
            // flag is pushed below.
            if (ImGui.checkbox("Ground Enabled##rag", ragGroundEnabled)) {
                ragGroundEnabled = !ragGroundEnabled;
                if (live != null)
                    live.ragGroundEnabled = ragGroundEnabled;
                ragChanged = true;
            }
            // The ground sliders are hidden while ground is disabled; their values are kept and
            // still sent in the config.
            if (ragGroundEnabled) {
                fv.set(ragGroundY);
                if (ImGui.sliderFloat("Ground Y##rag", fv.getData(), -100f, 100f, "%.2f")) {
                    ragGroundY = fv.get();
                    if (live != null)
                        live.ragGroundY = ragGroundY;
                    ragChanged = true;
                }
                fv.set(ragGroundFriction);
                if (ImGui.sliderFloat("Ground Friction##rag", fv.getData(), 0f, 2f, "%.2f")) {
                    ragGroundFriction = fv.get();
                    if (live != null)
                        live.ragGroundFriction = ragGroundFriction;
                    ragChanged = true;
                }
            }

            // Apply world config changes to native (only if a context exists)
            if (ragChanged && ragCtx != 0L) {
                // Pushed straight to the resolved context, without going through
                // lastConfiguredRagCtx. It uses this instance's fields, which match the live
                // node's after the edits above.
                float[] cfg = new float[] {
                        ragGravityY, (float) ragSolverIter, ragTimestep,
                        (float) ragMaxSubsteps, ragGroundY, ragGroundFriction,
                        ragGroundEnabled ? 1.0f : 0.0f
                };
                DataFlowBridge.dfRagdollSetWorldConfig(ragCtx, cfg);
            }

            // Tells the user that the slider edits above changed only the fields and reached no
            // native world.
            if (ragCtx == 0L) {
                ImGui.textColored(1f, 0.6f, 0f, 1f, "No ragdoll context active");
            }
        }
    }
}
