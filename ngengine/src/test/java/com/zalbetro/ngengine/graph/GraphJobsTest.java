/*
 * Builds small graphs from the annotated nodes in TestNodes and runs them through GraphExecutor to
 * check how fields become ports and how links carry values within one frame. The tests also check
 * what deepClone copies and the status each node reports over init, execute and destroy. Faulty
 * throws during execute, which shows that errors are kept per node and that the slowest node is
 * published as the frame's hotspot.
 */
package com.zalbetro.ngengine.graph;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Graphs of annotated nodes, and the executor running them. */
class GraphJobsTest {
    /**
     * LOG is a static list shared by every TestNodes node, so it must be emptied before each test
     * or entries from earlier tests would show up.
     */
    @BeforeEach
    void clearLog() { TestNodes.LOG.clear(); }

    @Test
    void annotatedNodesFormPortsLinkWithinOneFrameAndDeepClone() {
        TestNodes.Source src = new TestNodes.Source();
        TestNodes.Sink sink = new TestNodes.Sink();
        // Ports come in field declaration order. An unnamed @Out or @In takes the field name
        // ("label"), and a named one takes the annotation value.
        assertEquals(List.of("Value", "label"), List.copyOf(src.getOutputs().keySet()));
        assertEquals(List.of("In", "label", "Extra"), List.copyOf(sink.getInputs().keySet()));

        Graph graph = new Graph();
        // Sink is added before Source, so the order that makes the asserts pass comes from the
        // link and not from insertion.
        graph.addNode(sink);
        graph.addNode(src);
        // Once a node is in a graph, each input's default is the field's initial value: 1.5f and
        // "none".
        assertEquals(1.5f, sink.getInput("In").getDefaultValue());
        assertEquals("none", sink.getInput("label").getDefaultValue());
        graph.link(src, "Value", sink, "In");
        FrameContext ctx = new FrameContext();
        ctx.dt = 0.25f;
        GraphExecutor executor = new GraphExecutor(graph);
        executor.init(ctx);
        executor.execute(ctx);
        // Source writes dt * gain = 0.25 * 2.0 = 0.5, and the link carries that into Sink.in
        // before Sink runs in the same frame.
        assertEquals(0.5f, sink.seen);
        assertEquals("none", sink.label);

        src.gain = 4.0f;
        src.setEditorPosition(10f, 20f);
        // The clone is a new object that keeps the param value, the id and the editor position.
        TestNodes.Source clone = (TestNodes.Source) src.deepClone();
        assertNotSame(src, clone);
        assertEquals(4.0f, clone.gain);
        assertEquals(src.getId(), clone.getId());
        assertEquals(10f, clone.getEditorX());
        assertEquals(20f, clone.getEditorY());
    }

    @Test
    void executorRunsInOrderKeepsErrorsPerNodeAndPublishesHotspot() {
        TestNodes.Source src = new TestNodes.Source();
        TestNodes.Faulty faulty = new TestNodes.Faulty();
        TestNodes.Sink sink = new TestNodes.Sink();
        Graph graph = new Graph();
        graph.addNode(sink);
        graph.addNode(faulty);
        graph.addNode(src);
        graph.link(src, "Value", faulty, "In");
        graph.link(src, "Value", sink, "In");
        GraphExecutor executor = new GraphExecutor(graph);
        List<Node> order = executor.getExecutionOrder();
        // The only constraint is that src comes first. The order of faulty and sink is left open.
        assertTrue(order.indexOf(src) < order.indexOf(sink) && order.indexOf(src) < order.indexOf(faulty));

        FrameContext ctx = new FrameContext();
        ctx.dt = 0.5f;
        assertEquals(NodeStatus.IDLE, sink.getStatus());
        executor.init(ctx);
        assertEquals(NodeStatus.RUNNING, sink.getStatus());
        executor.execute(ctx);
        // The error text is "SimpleName: message". Sink still ran after Faulty failed and saw 0.5
        // * 2.0 = 1.0.
        assertEquals(NodeStatus.ERROR, faulty.getStatus());
        assertEquals("IllegalStateException: boom", faulty.getErrorMessage());
        assertEquals(NodeStatus.RUNNING, sink.getStatus());
        assertEquals(1.0f, sink.seen);
        assertEquals("Faulty", ctx.get(GraphExecutor.CTX_GRAPH_HOTSPOT_NAME));
        // Faulty sleeps 20 ms before throwing, so it is the slowest node. The 15 ms bound sits
        // below that sleep.
        assertTrue(ctx.get(GraphExecutor.CTX_GRAPH_HOTSPOT_EXECUTE_MS, 0f) >= 15f);

        TestNodes.LOG.clear();
        executor.destroy();
        // Faulty has no destroy override, so only Sink and Source log. Sink comes first, the
        // reverse of their execution order.
        assertEquals(List.of("destroy Sink", "destroy Source"), TestNodes.LOG);
        assertEquals(NodeStatus.DESTROYED, src.getStatus());
    }
}
