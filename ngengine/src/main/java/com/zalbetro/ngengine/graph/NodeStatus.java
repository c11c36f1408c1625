package com.zalbetro.ngengine.graph;

/** Lifecycle state of a node as the executor drives it. */
public enum NodeStatus {
    /**
     * Every node starts here; setError moves it to ERROR.
     */
    IDLE,
    INITIALIZING,
    RUNNING,
    ERROR,
    DESTROYED
}
