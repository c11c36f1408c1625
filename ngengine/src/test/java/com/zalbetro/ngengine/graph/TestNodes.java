/*
 * Defines the nodes the graph tests build graphs from. Each node records its execute and destroy
 * calls in the shared LOG under its @NodeInfo name, so tests can check call order. Source computes
 * its output from dt and a param. Sink copies what was pulled into its input. Faulty always fails.
 */
package com.zalbetro.ngengine.graph;

import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;

import java.util.ArrayList;
import java.util.List;

/** Small nodes the graph tests build graphs from. */
final class TestNodes {
    /**
     * Entries read "execute Name" or "destroy Name". The list is static and never cleared here, so
     * the tests must clear it themselves.
     */
    static final List<String> LOG = new ArrayList<>();

    private TestNodes() {}

    @NodeInfo(name = "Source", category = "Test")
    public static class Source extends Node {
        /**
         * The param is bounded to 0..10. Its default of 2.0 makes Value = 2 * dt.
         */
        @Param(value = "Gain", min = 0, max = 10)
        public float gain = 2.0f;
        @Out("Value")
        public float value;
        /**
         * This unnamed output becomes the port "label". It stays null until a test sets it.
         */
        @Out
        public String label;

        @Override
        public void execute(FrameContext ctx) {
            value = ctx.dt * gain;
            LOG.add("execute " + getDisplayName());
        }

        @Override
        public void destroy() { LOG.add("destroy " + getDisplayName()); }
    }

    @NodeInfo(name = "Sink", category = "Test")
    public static class Sink extends Node {
        /**
         * The initial 1.5f becomes the port default, written back whenever the input is unlinked.
         */
        @In("In")
        public float in = 1.5f;
        @In
        public String label = "none";
        @In("Extra")
        public Object extra;
        /**
         * Not annotated, so not a port. It records what execute read from in.
         */
        public float seen;

        @Override
        public void execute(FrameContext ctx) {
            seen = in;
            LOG.add("execute " + getDisplayName());
        }

        @Override
        public void destroy() { LOG.add("destroy " + getDisplayName()); }
    }

    /** Throws from execute; sleeps when asked so it is the frame's hotspot. */
    @NodeInfo(name = "Faulty")
    public static class Faulty extends Node {
        @In("In")
        public float in;
        @Out("Out")
        public float out;

        @Override
        public void execute(FrameContext ctx) {
            try {
                // Sleeps 20 ms on every call, not only when asked, so this node is the frame's
                // hotspot. If interrupted, it restores the interrupt flag.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Throws on every execute. Faulty does not override destroy, so it never logs there.
            throw new IllegalStateException("boom");
        }
    }
}
