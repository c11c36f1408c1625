package com.zalbetro.ngengine.runtime;

import com.zalbetro.ngengine.graph.Graph;

/**
 * Holds the live graph: the running copy of the edited graph, whose nodes keep the ids of the
 * editor's nodes so inspectors can reach them. Null while nothing runs.
 */
public class LiveGraphManager {
    /**
     * Volatile so that a graph set on one thread is seen, with its nodes fully built, by readers
     * on other threads.
     */
    private volatile Graph liveGraph;

    public Graph getLiveGraph() { return liveGraph; }

    public void setLiveGraph(Graph liveGraph) { this.liveGraph = liveGraph; }
}
