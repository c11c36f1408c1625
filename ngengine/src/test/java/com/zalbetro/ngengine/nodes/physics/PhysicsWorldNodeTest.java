/*
 * Drives one PhysicsWorldNode through a sequence of frames and checks the bridge's recorded cloth
 * and ragdoll state after each. The sequence covers world creation and reuse per model, dt
 * accumulation below the minimum step, the frequency divisor and each tick mode. It also covers
 * scene-box reloads by version, resets, teleports, destroy, and the pass-through when the node is
 * disabled. The static frame helper is shared with PhysicsWorldNodeRulesTest. The frame counters
 * in the comments below assume frames are counted from the node's first execute.
 */
package com.zalbetro.ngengine.nodes.physics;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.jni.nativebridge.DataFlowBridge.PhysicsState;
import com.zalbetro.jni.nativebridge.DataFlowBridge.RagdollState;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.nodes.data.TerrainScannerNode.SceneBoxData;
import com.zalbetro.ngengine.nodes.model.RagdollHandle;
import com.zalbetro.ngengine.nodes.model.RigidBodyHandle;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/** The physics world node stepping its worlds through the bridge stand-in. */
class PhysicsWorldNodeTest {
    /**
     * Each scene box is six floats.
     */
    private static final float[] BOX = { 0f, 0f, 0f, 1f, 1f, 1f };

    /**
     * Sets dt before each execute, as the graph would.
     */
    static void frame(PhysicsWorldNode node, FrameContext ctx, float dt) {
        ctx.dt = dt;
        node.execute(ctx);
    }

    @Test
    void stepsClothAndRagdollThroughTheBridge() {
        long pmxA = DataFlowBridge.dfPmxCreate(3, null, null);
        long pmxB = DataFlowBridge.dfPmxCreate(3, null, null);
        // The ragdoll context is made outside the node, so the node steps it but does not build
        // it.
        long rag = DataFlowBridge.dfRagdollCtxCreate(pmxA, new float[] { 1f }, 1);
        PhysicsWorldNode node = new PhysicsWorldNode();
        node.tickMode = PhysicsWorldNode.MODE_DUAL;
        node.inputRigidBody = new RigidBodyHandle(pmxA, 11L);
        node.inputRagdoll = new RagdollHandle(rag, pmxA, 12L, null);
        node.inputSceneBoxes = new SceneBoxData(1, List.of(BOX, BOX));
        FrameContext ctx = new FrameContext();

        // The first frame creates the cloth world on pmxA and steps cloth and ragdoll once each.
        // It loads both boxes, leaves ctx.dt as given and hands the rigid-body handle through.
        frame(node, ctx, 1f / 60f);                     // counter 1
        long cloth = node.clothWorldPtr;
        PhysicsState cs = DataFlowBridge.physicsState(cloth);
        RagdollState rs = DataFlowBridge.ragdollState(rag);
        assertEquals(pmxA, cs.pmxPtr);
        assertEquals(20f, cs.config[0]);
        assertEquals(1, cs.steps);
        assertEquals(1, rs.steps);
        assertEquals(2, rs.sceneBoxes.size());
        assertEquals(1f / 60f, ctx.dt);
        assertSame(node.inputRigidBody, node.outputRigidBody);

        frame(node, ctx, 1f / 60f);                     // counter 2: same model, same context
        assertEquals(cloth, node.clothWorldPtr);
        // 1/480 s is too small to step, so it is held back. The next 1/480 brings the total to
        // 1/240 s, which steps once with that summed dt.
        frame(node, ctx, 1f / 480f);                    // counter 3: below minPhysicsStepDt
        assertEquals(2, cs.steps);
        frame(node, ctx, 1f / 480f);                    // counter 4: accumulated 1/240
        assertEquals(3, cs.steps);
        assertEquals(1f / 240f, cs.lastStepDt, 1e-6f);

        node.physicsFrequencyDivisor = 2;
        // With a divisor of 2, only every second counter steps. Counter 6 steps once with 1/60 +
        // 1/60 = 1/30.
        frame(node, ctx, 1f / 60f);                     // counter 5: not a divisor frame
        assertEquals(3, cs.steps);
        frame(node, ctx, 1f / 60f);                     // counter 6: both frames' dt
        assertEquals(4, cs.steps);
        assertEquals(1f / 30f, cs.lastStepDt, 1e-6f);
        node.physicsFrequencyDivisor = 1;

        node.tickMode = PhysicsWorldNode.MODE_RB_ONLY;
        // RB-only steps the cloth but not the ragdoll, and ragdoll-only does the reverse.
        frame(node, ctx, 1f / 60f);
        assertEquals(5, cs.steps);
        assertEquals(4, rs.steps);
        node.tickMode = PhysicsWorldNode.MODE_RAGDOLL_ONLY;
        node.inputSceneBoxes = new SceneBoxData(1, List.of(BOX, BOX, BOX));
        // Three boxes with the same version 1 are not reloaded, so the count stays at 2. Version 2
        // loads all three.
        frame(node, ctx, 1f / 60f);
        assertEquals(5, cs.steps);
        assertEquals(5, rs.steps);
        assertEquals(2, rs.sceneBoxes.size());
        node.inputSceneBoxes = new SceneBoxData(2, List.of(BOX, BOX, BOX));
        frame(node, ctx, 1f / 60f);
        assertEquals(3, rs.sceneBoxes.size());

        node.tickMode = PhysicsWorldNode.MODE_DUAL;
        node.inputRigidBody = new RigidBodyHandle(pmxB, 11L);
        // A new model replaces the cloth world and frees the old one.
        frame(node, ctx, 1f / 60f);
        assertNotEquals(cloth, node.clothWorldPtr);
        assertNull(DataFlowBridge.physicsState(cloth));
        cs = DataFlowBridge.physicsState(node.clothWorldPtr);
        assertEquals(pmxB, cs.pmxPtr);

        node.resetClothPhysicsTo(1f, 2f, 3f);
        // Both calls reach the bridge and count as resets, but the NaN call leaves the world
        // offset at the first call's values.
        node.resetClothPhysicsTo(Float.NaN, 5f, 5f);
        assertEquals(2, cs.resets);
        assertArrayEquals(new float[] { 1f, 2f, 3f }, cs.worldOffset);
        // The teleport goes to the ragdoll context.
        node.notifyRagdollTeleport();
        assertEquals(1, rs.teleports);

        long live = node.clothWorldPtr;
        // destroy frees the cloth world and zeroes the pointer the node kept.
        node.destroy();
        assertNull(DataFlowBridge.physicsState(live));
        assertEquals(0L, node.clothWorldPtr);

        node.enable = false;
        RigidBodyHandle invalid = new RigidBodyHandle(0L, 0L);
        node.inputRigidBody = invalid;
        // A disabled node hands the invalid handle through and creates no world.
        frame(node, ctx, 1f / 60f);
        assertSame(invalid, node.outputRigidBody);
        assertEquals(0L, node.clothWorldPtr);
    }
}
