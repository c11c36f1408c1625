/*
 * Runs a graph's nodes in the order from graph.topologicalSort(), computed once in the
 * constructor, through init, per-frame execute and destroy. init does its work once until destroy
 * clears the flag, and destroy walks the same order backwards. A Throwable from one node is logged
 * and the loop moves on to the next node; in init and execute it is also stored on the node with
 * setError. During execute each node is timed in its pull, execute and push stages. The two
 * slowest nodes of the frame, with their stage times and any probe detail the node wrote, are then
 * published into the FrameContext under the keys below.
 */
package com.zalbetro.ngengine.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GraphExecutor {
    /**
     * Output keys written at the end of each execute call; the plain keys describe the slowest
     * node and the SECOND keys the runner-up.
     */
    public static final String CTX_GRAPH_HOTSPOT_NAME = "csm.graphHotspotNodeName";
    public static final String CTX_GRAPH_HOTSPOT_MS = "csm.graphHotspotNodeMs";
    public static final String CTX_GRAPH_SECOND_HOTSPOT_NAME = "csm.graphSecondHotspotNodeName";
    public static final String CTX_GRAPH_SECOND_HOTSPOT_MS = "csm.graphSecondHotspotNodeMs";
    public static final String CTX_GRAPH_HOTSPOT_PULL_MS = "csm.graphHotspotPullMs";
    public static final String CTX_GRAPH_HOTSPOT_EXECUTE_MS = "csm.graphHotspotExecuteMs";
    public static final String CTX_GRAPH_HOTSPOT_PUSH_MS = "csm.graphHotspotPushMs";
    public static final String CTX_GRAPH_HOTSPOT_DETAIL_LABEL = "csm.graphHotspotDetailLabel";
    public static final String CTX_GRAPH_HOTSPOT_DETAIL_ENTER_MS = "csm.graphHotspotDetailEnterMs";
    public static final String CTX_GRAPH_HOTSPOT_DETAIL_COMPUTE_MS = "csm.graphHotspotDetailComputeMs";
    public static final String CTX_GRAPH_HOTSPOT_DETAIL_EXTRACT_MS = "csm.graphHotspotDetailExtractMs";
    public static final String CTX_GRAPH_SECOND_HOTSPOT_PULL_MS = "csm.graphSecondHotspotPullMs";
    public static final String CTX_GRAPH_SECOND_HOTSPOT_EXECUTE_MS = "csm.graphSecondHotspotExecuteMs";
    public static final String CTX_GRAPH_SECOND_HOTSPOT_PUSH_MS = "csm.graphSecondHotspotPushMs";
    public static final String CTX_GRAPH_SECOND_HOTSPOT_DETAIL_LABEL = "csm.graphSecondHotspotDetailLabel";
    public static final String CTX_GRAPH_SECOND_HOTSPOT_DETAIL_ENTER_MS = "csm.graphSecondHotspotDetailEnterMs";
    public static final String CTX_GRAPH_SECOND_HOTSPOT_DETAIL_COMPUTE_MS = "csm.graphSecondHotspotDetailComputeMs";
    public static final String CTX_GRAPH_SECOND_HOTSPOT_DETAIL_EXTRACT_MS = "csm.graphSecondHotspotDetailExtractMs";
    /**
     * Probe keys are reset before every node runs; a node's execute may write its own
     * enter/compute/extract sub-timings here, and they are copied into that node's hotspot record.
     */
    public static final String CTX_NODE_PROBE_DETAIL_LABEL = "csm.nodeProbeDetailLabel";
    public static final String CTX_NODE_PROBE_ENTER_MS = "csm.nodeProbeEnterMs";
    public static final String CTX_NODE_PROBE_COMPUTE_MS = "csm.nodeProbeComputeMs";
    public static final String CTX_NODE_PROBE_EXTRACT_MS = "csm.nodeProbeExtractMs";
    private final Graph graph;
    /**
     * Computed once in the constructor; topologicalSort is not called again by this executor.
     */
    private final List<Node> executionOrder;
    /**
     * Set by init and cleared by destroy, so each does its work once per cycle and init can run
     * again after destroy.
     */
    private boolean initialized;

    public GraphExecutor(Graph graph) {
        this.graph = graph;
        this.executionOrder = graph.topologicalSort();
        this.initialized = false;
    }

    public void init(FrameContext ctx) {
        // A second call before destroy returns without touching any node.
        if (initialized) return;

        for (Node node : executionOrder) {
            node.setStatus(NodeStatus.INITIALIZING);
            try {
                node.init(ctx);
                node.setStatus(NodeStatus.RUNNING);
            } catch (Throwable e) {
                node.setError(e.getClass().getSimpleName() + ": " + e.getMessage());
                System.err.println("[GraphExecutor] Error initializing node '"
                        + node.getDisplayName() + "': " + e);
                e.printStackTrace(System.err);
            }
        }

        // Set even when some nodes failed; those nodes are not retried by a later init.
        initialized = true;
    }

    public void execute(FrameContext ctx) {
        // per-frame 节点耗时统计
        String hottestNode = "";
        String secondHottestNode = "";
        // Both maxima start at 0, so a graph with no nodes publishes empty names and zero times.
        float hottestMs = 0.0f;
        float secondHottestMs = 0.0f;
        float hottestPullMs = 0.0f;
        float hottestExecuteMs = 0.0f;
        float hottestPushMs = 0.0f;
        String hottestDetailLabel = "";
        float hottestDetailEnterMs = 0.0f;
        float hottestDetailComputeMs = 0.0f;
        float hottestDetailExtractMs = 0.0f;
        float secondHottestPullMs = 0.0f;
        float secondHottestExecuteMs = 0.0f;
        float secondHottestPushMs = 0.0f;
        String secondHottestDetailLabel = "";
        float secondHottestDetailEnterMs = 0.0f;
        float secondHottestDetailComputeMs = 0.0f;
        float secondHottestDetailExtractMs = 0.0f;

        for (Node node : executionOrder) {
            float pullMs = 0.0f;
            float executeMs = 0.0f;
            float pushMs = 0.0f;
            String detailLabel = "";
            float detailEnterMs = 0.0f;
            float detailComputeMs = 0.0f;
            float detailExtractMs = 0.0f;
            // Records which stage was running when a Throwable escapes, so the catch can charge
            // the partial time to that stage.
            String stage = "pull";
            long stageStart = System.nanoTime();
            // Without this reset, a node that writes no probe values would report the previous
            // node's values.
            clearNodeProbe(ctx);
            // 任意阶段抛出的异常都记录到节点上，然后继续执行下一个节点；finally 中仍做耗时统计
            try {
                node.pullInputs();
                pullMs = elapsedMs(stageStart);
                stage = "execute";
                stageStart = System.nanoTime();
                node.execute(ctx);
                executeMs = elapsedMs(stageStart);
                // Probe values are read only after execute returns normally; if it throws, they
                // stay "" and 0 for this node.
                detailLabel = readString(ctx, CTX_NODE_PROBE_DETAIL_LABEL);
                detailEnterMs = readFloat(ctx, CTX_NODE_PROBE_ENTER_MS);
                detailComputeMs = readFloat(ctx, CTX_NODE_PROBE_COMPUTE_MS);
                detailExtractMs = readFloat(ctx, CTX_NODE_PROBE_EXTRACT_MS);
                stage = "push";
                stageStart = System.nanoTime();
                // On success pushMs is not set here; the finally block measures it.
                node.pushOutputs();
            } catch (Throwable e) {
                // 把出错阶段的耗时也计入对应字段
                float partialMs = elapsedMs(stageStart);
                switch (stage) {
                    case "pull":    pullMs = partialMs; break;
                    case "execute": executeMs = partialMs; break;
                    case "push":    pushMs = partialMs; break;
                    default: break;
                }
                // Serves as both the stored error text and the key for suppressing repeats: a node
                // failing every frame with the same class and message prints its stack trace once.
                String errKey = e.getClass().getSimpleName() + ": " + e.getMessage();
                // 只在错误文本变化时打印一次（避免每帧复刷同一类异常）
                String prev = node.getErrorMessage();
                if (prev == null || !prev.equals(errKey)) {
                    System.err.println("[GraphExecutor] Error executing node '"
                            + node.getDisplayName() + "': " + e);
                    e.printStackTrace(System.err);
                }
                // Status becomes ERROR on every failing frame; nothing in this loop sets it back
                // when the node later succeeds.
                node.setError(errKey);
            } finally {
                // 按“节点自身”统计 pull/execute/push 耗时，并更新最热与次热节点
                if ("push".equals(stage) && pushMs == 0.0f) {
                    pushMs = elapsedMs(stageStart);
                }
                float nodeMs = pullMs + executeMs + pushMs;
                // Because of >=, ties go to the later node, and the old hottest moves down to
                // second. With node times 3, 5, 4 ms: after 3 hottest=3; 5 gives hottest=5,
                // second=3; 4 fails >=5 but beats 3, so second=4.
                if (nodeMs >= hottestMs) {
                    secondHottestMs = hottestMs;
                    secondHottestNode = hottestNode;
                    secondHottestPullMs = hottestPullMs;
                    secondHottestExecuteMs = hottestExecuteMs;
                    secondHottestPushMs = hottestPushMs;
                    secondHottestDetailLabel = hottestDetailLabel;
                    secondHottestDetailEnterMs = hottestDetailEnterMs;
                    secondHottestDetailComputeMs = hottestDetailComputeMs;
                    secondHottestDetailExtractMs = hottestDetailExtractMs;
                    hottestMs = nodeMs;
                    hottestNode = node.getDisplayName();
                    hottestPullMs = pullMs;
                    hottestExecuteMs = executeMs;
                    hottestPushMs = pushMs;
                    hottestDetailLabel = detailLabel;
                    hottestDetailEnterMs = detailEnterMs;
                    hottestDetailComputeMs = detailComputeMs;
                    hottestDetailExtractMs = detailExtractMs;
                } else if (nodeMs > secondHottestMs) {
                    secondHottestMs = nodeMs;
                    secondHottestNode = node.getDisplayName();
                    secondHottestPullMs = pullMs;
                    secondHottestExecuteMs = executeMs;
                    secondHottestPushMs = pushMs;
                    secondHottestDetailLabel = detailLabel;
                    secondHottestDetailEnterMs = detailEnterMs;
                    secondHottestDetailComputeMs = detailComputeMs;
                    secondHottestDetailExtractMs = detailExtractMs;
                }
            }
        }

        // With a null context the timings are still measured but not published.
        if (ctx != null) {
            ctx.put(CTX_GRAPH_HOTSPOT_NAME, hottestNode);
            ctx.put(CTX_GRAPH_HOTSPOT_MS, hottestMs);
            ctx.put(CTX_GRAPH_SECOND_HOTSPOT_NAME, secondHottestNode);
            ctx.put(CTX_GRAPH_SECOND_HOTSPOT_MS, secondHottestMs);
            ctx.put(CTX_GRAPH_HOTSPOT_PULL_MS, hottestPullMs);
            ctx.put(CTX_GRAPH_HOTSPOT_EXECUTE_MS, hottestExecuteMs);
            ctx.put(CTX_GRAPH_HOTSPOT_PUSH_MS, hottestPushMs);
            ctx.put(CTX_GRAPH_HOTSPOT_DETAIL_LABEL, hottestDetailLabel);
            ctx.put(CTX_GRAPH_HOTSPOT_DETAIL_ENTER_MS, hottestDetailEnterMs);
            ctx.put(CTX_GRAPH_HOTSPOT_DETAIL_COMPUTE_MS, hottestDetailComputeMs);
            ctx.put(CTX_GRAPH_HOTSPOT_DETAIL_EXTRACT_MS, hottestDetailExtractMs);
            ctx.put(CTX_GRAPH_SECOND_HOTSPOT_PULL_MS, secondHottestPullMs);
            ctx.put(CTX_GRAPH_SECOND_HOTSPOT_EXECUTE_MS, secondHottestExecuteMs);
            ctx.put(CTX_GRAPH_SECOND_HOTSPOT_PUSH_MS, secondHottestPushMs);
            ctx.put(CTX_GRAPH_SECOND_HOTSPOT_DETAIL_LABEL, secondHottestDetailLabel);
            ctx.put(CTX_GRAPH_SECOND_HOTSPOT_DETAIL_ENTER_MS, secondHottestDetailEnterMs);
            ctx.put(CTX_GRAPH_SECOND_HOTSPOT_DETAIL_COMPUTE_MS, secondHottestDetailComputeMs);
            ctx.put(CTX_GRAPH_SECOND_HOTSPOT_DETAIL_EXTRACT_MS, secondHottestDetailExtractMs);
        }
    }

    /**
     * Also null-safe, so execute can run with a null context.
     */
    private static void clearNodeProbe(FrameContext ctx) {
        if (ctx == null) return;
        ctx.put(CTX_NODE_PROBE_DETAIL_LABEL, "");
        ctx.put(CTX_NODE_PROBE_ENTER_MS, 0.0f);
        ctx.put(CTX_NODE_PROBE_COMPUTE_MS, 0.0f);
        ctx.put(CTX_NODE_PROBE_EXTRACT_MS, 0.0f);
    }

    private static String readString(FrameContext ctx, String key) {
        return ctx != null ? ctx.get(key, "") : "";
    }

    private static float readFloat(FrameContext ctx, String key) {
        // A null context yields 0 instead of throwing.
        return ctx != null ? ctx.get(key, 0.0f) : 0.0f;
    }

    private static float elapsedMs(long startNanos) {
        // Converts a nanoTime difference to fractional milliseconds, e.g. 2,500,000 ns gives 2.5
        // ms; nanoTime is monotonic, so wall-clock changes do not skew it.
        return (System.nanoTime() - startNanos) / 1_000_000.0f;
    }

    public void destroy() {
        // Does nothing unless init has run, so a double destroy is harmless.
        if (!initialized) return;

        // Copies the list so reversing it leaves executionOrder unchanged for a later init.
        List<Node> reversed = new ArrayList<>(executionOrder);
        Collections.reverse(reversed);

        for (Node node : reversed) {
            try {
                node.destroy();
                node.setStatus(NodeStatus.DESTROYED);
            } catch (Throwable e) {
                System.err.println("[GraphExecutor] Error destroying node '"
                        + node.getDisplayName() + "': " + e);
            }
        }

        // Cleared after all nodes, so a later init runs every node's init again.
        initialized = false;
    }

    public Graph getGraph() { return graph; }
    /**
     * Returns the executor's own list, not a copy.
     */
    public List<Node> getExecutionOrder() { return executionOrder; }
    public boolean isInitialized() { return initialized; }
}
