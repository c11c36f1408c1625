/*
 * Draws the physics inspector inside one headless ImGui frame, using the editor's draft node while
 * the running copy sits in a LiveGraphManager. The live copy takes one execute first so that it
 * owns a ragdoll body. Calling renderInspector on the draft must then read the world config of the
 * live body exactly once and produce vertices. The test is skipped where the ImGui class cannot be
 * loaded.
 */
package com.zalbetro.ngengine.nodes.physics;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.nodes.data.TerrainScannerNode.SceneBoxData;
import com.zalbetro.ngengine.nodes.model.RagdollHandle;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import imgui.ImGui;
import imgui.ImGuiIO;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The inspector drawn in a headless ImGui frame against the live copy. The ImGui native is
 * served for x86-64 only; elsewhere this test is skipped.
 */
class PhysicsInspectorImGuiTest {
    /**
     * Loading the class runs its static initialiser. A native that cannot load shows up as a
     * LinkageError, which is caught along with a missing class.
     */
    private static boolean imguiLoads() {
        try {
            Class.forName("imgui.ImGui");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    @Test
    void inspectorReadsLiveRagdollConfigInsideAFrame() {
        assumeTrue(imguiLoads(), "ImGui native does not load on " + System.getProperty("os.arch"));
        PhysicsWorldNode draft = new PhysicsWorldNode();
        draft.tickMode = PhysicsWorldNode.MODE_RAGDOLL_ONLY;
        // The clone keeps the draft's id, which is how the manager's live graph lets the inspector
        // reach the running copy.
        PhysicsWorldNode live = (PhysicsWorldNode) draft.deepClone();
        // A zero context pointer with config floats makes execute create a fallback ragdoll body.
        live.inputRagdoll = new RagdollHandle(0L, DataFlowBridge.dfPmxCreate(3, null, null), 12L, new float[] { 1f });
        live.inputSceneBoxes = new SceneBoxData(1, List.of(new float[] { 0f, 0f, 0f, 1f, 1f, 1f }));
        FrameContext ctx = new FrameContext();
        ctx.dt = 1f / 60f;
        // One execute creates fallbackBodyPtr before the inspector looks for it.
        live.execute(ctx);
        Graph graph = new Graph();
        graph.addNode(live);
        LiveGraphManager manager = new LiveGraphManager();
        manager.setLiveGraph(graph);

        ImGui.createContext();
        try {
            ImGuiIO io = ImGui.getIO();
            // A null ini filename keeps ImGui from writing its ini file.
            io.setIniFilename(null);
            io.setDisplaySize(800f, 600f);
            io.setDeltaTime(1f / 60f);
            io.getFonts().addFontDefault();
            // The font atlas has to be built before newFrame can start a frame.
            io.getFonts().build();
            ImGui.newFrame();
            ImGui.setNextWindowSize(400f, 500f); // a sized window draws on its first frame
            ImGui.begin("Inspector");
            draft.renderInspector(manager);
            ImGui.end();
            ImGui.render();
            // The draft itself has no body. One read on the live body shows the inspector found
            // the live node through the manager.
            assertEquals(1, DataFlowBridge.ragdollState(live.fallbackBodyPtr).worldConfigReads);
            assertTrue(ImGui.getDrawData().getTotalVtxCount() > 0);
        } finally {
            ImGui.destroyContext();
            live.destroy();
        }
    }
}
