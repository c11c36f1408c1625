/*
 * Checks the rules that graph building and execution rely on. Linking checks that a cycle,
 * including a node linked to itself, is refused by topological sort and by the GraphExecutor
 * constructor, and that a value can only go into an input of a matching type. Pulling checks what
 * an input field gets on each execute: the linked value, the last value when the link gives null,
 * or the input's default when nothing is linked.
 */
package com.zalbetro.ngengine.graph;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rules the graph jobs rest on. */
class GraphRulesTest {
    @Nested
    class Linking {
        @Test
        void cycleIsReportedAndExecutorRefusesIt() {
            TestNodes.Faulty a = new TestNodes.Faulty();
            TestNodes.Faulty b = new TestNodes.Faulty();
            Graph graph = new Graph();
            graph.addNode(a);
            graph.addNode(b);
            graph.link(a, "Out", b, "In");
            graph.link(b, "Out", a, "In");
            // The message names the node by display name and id, as "Faulty#<id>".
            IllegalStateException e = assertThrows(IllegalStateException.class, graph::topologicalSort);
            assertTrue(e.getMessage().contains("Faulty#" + a.getId()), e.getMessage());
            // The constructor sorts the graph, so a cyclic graph cannot even get an executor.
            assertThrows(IllegalStateException.class, () -> new GraphExecutor(graph));
        }

        @Test
        void selfLoopIsACycle() {
            TestNodes.Faulty a = new TestNodes.Faulty();
            Graph graph = new Graph();
            graph.addNode(a);
            // link accepts a node linked to itself; the cycle is only found when the graph is
            // sorted.
            graph.link(a, "Out", a, "In");
            assertThrows(IllegalStateException.class, graph::topologicalSort);
        }

        @Test
        void mismatchedPortTypesAreRefused() {
            TestNodes.Source src = new TestNodes.Source();
            TestNodes.Sink sink = new TestNodes.Sink();
            Graph graph = new Graph();
            graph.addNode(src);
            graph.addNode(sink);
            // A float output cannot feed a String input, but the Object input "Extra" accepts it.
            assertThrows(IllegalArgumentException.class, () -> graph.link(src, "Value", sink, "label"));
            graph.link(src, "Value", sink, "Extra");
        }
    }

    @Nested
    class Pulling {
        @Test
        void nullFromLinkedOutputKeepsLastValue() {
            TestNodes.Source src = new TestNodes.Source();
            TestNodes.Sink sink = new TestNodes.Sink();
            Graph graph = new Graph();
            graph.addNode(src);
            graph.addNode(sink);
            graph.link(src, "label", sink, "label");
            FrameContext ctx = new FrameContext();
            GraphExecutor executor = new GraphExecutor(graph);

            src.label = "first";
            executor.execute(ctx);
            assertEquals("first", sink.label);
            src.label = null;
            executor.execute(ctx);
            // A null from the linked output is not written, so the sink keeps the last non-null
            // value.
            assertEquals("first", sink.label);
        }

        @Test
        void unlinkedInputWritesItsDefaultEvenNull() {
            TestNodes.Sink sink = new TestNodes.Sink();
            Graph graph = new Graph();
            graph.addNode(sink);
            sink.extra = "stale";
            sink.in = 9f;
            new GraphExecutor(graph).execute(new FrameContext());
            assertNull(sink.extra);
            assertEquals(1.5f, sink.seen);
        }
    }
}
