/*
 * Checks two rules of PhysicsWorldNode using the bridge's recorded state. FallbackBody covers the
 * ragdoll-only node: it creates its own ragdoll body from the handle's config floats when the
 * handle has no context, and keeps or rebuilds that body depending on whether the config array is
 * the same object. It frees the body when an external context arrives, and creates nothing when
 * there is no config. DynamicFixThreshold runs one frame per case and reads the cloth world's
 * fixThreshold. The result depends on the entity values put in the FrameContext.
 */
package com.zalbetro.ngengine.nodes.physics;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.jni.nativebridge.DataFlowBridge.RagdollState;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.nodes.data.TerrainScannerNode.SceneBoxData;
import com.zalbetro.ngengine.nodes.model.RagdollHandle;
import com.zalbetro.ngengine.nodes.model.RigidBodyHandle;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.zalbetro.ngengine.nodes.physics.PhysicsWorldNodeTest.frame;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/** Rules of the physics node: the fallback ragdoll body and the dynamic fix threshold. */
class PhysicsWorldNodeRulesTest {
    /**
     * Each test instance gets its own model pointer from the bridge.
     */
    private final long pmx = DataFlowBridge.dfPmxCreate(3, null, null);

    @Nested
    class FallbackBody {
        private final PhysicsWorldNode node = new PhysicsWorldNode();
        private final FrameContext ctx = new FrameContext();

        FallbackBody() {
            node.tickMode = PhysicsWorldNode.MODE_RAGDOLL_ONLY;
        }

        @Test
        void createdFromConfigFloatsKeptWhileSameArrayRebuiltOnNewArray() {
            float[] config = { 0.5f, 2f };
            // The context pointer is 0, so the node has to build its own body from config.
            node.inputRagdoll = new RagdollHandle(0L, pmx, 12L, config);
            frame(node, ctx, 1f / 60f);
            long body = node.fallbackBodyPtr;
            RagdollState rs = DataFlowBridge.ragdollState(body);
            assertArrayEquals(config, rs.createConfig);
            assertEquals(1f, rs.pdConfig[0]);
            // Besides the config floats, the body gets a pdConfig starting with 1 and a
            // seven-float world config.
            assertArrayEquals(new float[] { -9.81f, 20f, 1f / 240f, 1000f, -1f, 0.8f, 1f }, rs.worldConfig);
            assertEquals(1, rs.steps);
            // The body is published in the frame context under "ragdollCtxPtr".
            assertEquals(body, ctx.get("ragdollCtxPtr"));

            frame(node, ctx, 1f / 60f);
            // The same array keeps the body. An equal but different array rebuilds it and frees
            // the old one, so the array is compared by identity, not by contents.
            assertEquals(body, node.fallbackBodyPtr);
            node.inputRagdoll = new RagdollHandle(0L, pmx, 12L, config.clone());
            frame(node, ctx, 1f / 60f);
            assertNotEquals(body, node.fallbackBodyPtr);
            assertNull(DataFlowBridge.ragdollState(body));
            node.destroy();
        }

        @Test
        void noConfigMeansNoBodyAndNoStep() {
            // With a null config, no body is made and nothing is stepped, and the handle is passed
            // through unchanged.
            RagdollHandle handle = new RagdollHandle(0L, pmx, 12L, null);
            node.inputRagdoll = handle;
            frame(node, ctx, 1f / 60f);
            assertEquals(0L, node.fallbackBodyPtr);
            assertNull(ctx.get("ragdollCtxPtr"));
            assertSame(handle, node.outputRagdoll);
        }

        @Test
        void externalContextReleasesFallbackAndGetsNoPdConfig() {
            node.inputRagdoll = new RagdollHandle(0L, pmx, 12L, new float[] { 1f });
            node.inputSceneBoxes = new SceneBoxData(1, List.of(new float[6]));
            frame(node, ctx, 1f / 60f);
            long body = node.fallbackBodyPtr;
            long external = DataFlowBridge.dfRagdollCtxCreate(pmx, new float[] { 1f }, 1);
            // A non-zero context pointer takes over from the fallback body.
            node.inputRagdoll = new RagdollHandle(external, pmx, 12L, new float[] { 1f });
            frame(node, ctx, 1f / 60f);
            assertEquals(0L, node.fallbackBodyPtr);
            assertNull(DataFlowBridge.ragdollState(body));
            RagdollState rs = DataFlowBridge.ragdollState(external);
            assertEquals(1, rs.steps);
            assertNull(rs.pdConfig);
            assertEquals(7, rs.worldConfig.length);
            // The boxes are loaded into the new context even though their version did not change,
            // because the context is new.
            assertEquals(1, rs.sceneBoxes.size(), "the boxes of the same version, loaded into the new context");
        }
    }

    @Nested
    class DynamicFixThreshold {
        /**
         * Each call builds a fresh node with a rigid-body input, runs one 1/60 s frame, reads the
         * cloth world's threshold and destroys the node. That way cases never share a world.
         */
        private float threshold(FrameContext ctx) {
            PhysicsWorldNode node = new PhysicsWorldNode();
            node.inputRigidBody = new RigidBodyHandle(pmx, 11L);
            frame(node, ctx, 1f / 60f);
            float t = DataFlowBridge.physicsState(node.clothWorldPtr).fixThreshold;
            node.destroy();
            return t;
        }

        /**
         * Puts the entity position and velocity under the context keys the node reads.
         */
        private FrameContext at(float[] pos, float[] vel) {
            FrameContext ctx = new FrameContext();
            ctx.put("physicsEntityPos", pos);
            ctx.put("physicsEntityVel", vel);
            return ctx;
        }

        @Test
        void baseWithoutWorldOffset() {
            // With no entity values in the context, the threshold is the base value 1.
            assertEquals(1f, threshold(new FrameContext()));
        }

        @Test
        void travelRaisesItAboveTheBaseOnlyWhenFast() {
            // A speed of 6 along x keeps the base of 1, and a speed of 60 raises it to 2.25.
            assertEquals(1f, threshold(at(new float[3], new float[] { 6f, 0f, 0f })), 1e-5f);
            assertEquals(2.25f, threshold(at(new float[3], new float[] { 60f, 0f, 0f })), 1e-5f);
        }

        @Test
        void targetLagBeyondBaseCountsHalf() {
            FrameContext ctx = at(new float[3], new float[3]);
            ctx.put("physicsEntityTargetPos", new float[] { 3f, 0f, 0f });
            // At rest with a target 3 units away, the threshold is 1.25.
            assertEquals(1.25f, threshold(ctx), 1e-5f);
        }

        @Test
        void accelCountsUnlessTransportFrameIsDisabled() {
            FrameContext ctx = at(new float[3], new float[3]);
            ctx.put("physicsEntityAccel", new float[] { 3600f, 0f, 0f });
            // An acceleration of 3600 along x gives 1.25. The same context with
            // physicsDisableTransportFrame set drops back to the base of 1, so the flag alone
            // removes the acceleration's share.
            assertEquals(1.25f, threshold(ctx), 1e-4f);
            ctx.put("physicsDisableTransportFrame", true);
            assertEquals(1f, threshold(ctx), 1e-5f);
        }
    }
}
