package com.zalbetro.ngengine.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node graph: nodes by id and links from an output port to an input port. Each input takes at
 * most one link; an output may feed many inputs.
 */
public class Graph {
    /**
     * Insertion order is kept, and topologicalSort starts from it for its ties.
     */
    private final Map<Integer, Node> nodes = new LinkedHashMap<>();

    /**
     * Adds node under its id (an id already in the graph is an error) and takes its input
     * defaults from the node's fields as they are now.
     */
    public void addNode(Node node) {
        // putIfAbsent leaves the first node in place on a duplicate id, and its defaults are not
        // read again.
        if (nodes.putIfAbsent(node.getId(), node) != null) {
            throw new IllegalArgumentException("Duplicate node id " + node.getId());
        }
        // Defaults are read here only; field changes made after adding the node are not picked up.
        node.readInputDefaults();
    }

    public Node getNode(int id) { return nodes.get(id); }

    public Collection<Node> getNodes() { return Collections.unmodifiableCollection(nodes.values()); }

    /** Links from's output port to to's input port, replacing an earlier link into that input. */
    public void link(Node from, String outputName, Node to, String inputName) {
        // Checks by reference: a different node object with the same id is rejected.
        if (nodes.get(from.getId()) != from || nodes.get(to.getId()) != to) {
            throw new IllegalArgumentException("Both nodes must be in the graph");
        }
        OutputPort out = from.getOutput(outputName);
        InputPort in = to.getInput(inputName);
        if (out == null || in == null) {
            throw new IllegalArgumentException("No port " + (out == null ? from.getDisplayName() + "." + outputName
                    : to.getDisplayName() + "." + inputName));
        }
        if (!in.getDataType().accepts(out.getDataType())) {
            throw new IllegalArgumentException("Cannot link " + out.getDataType() + " output " + outputName
                    + " to " + in.getDataType() + " input " + inputName);
        }
        in.connect(out);
    }

    /**
     * Returns the nodes so that every node comes after the nodes feeding it; among independent
     * nodes the insertion order is kept. A cycle throws IllegalStateException naming its nodes.
     */
    public List<Node> topologicalSort() {
        // Kahn's algorithm: a node is placed once every node feeding it has been placed.
        Map<Node, Set<Node>> upstream = new HashMap<>();
        Map<Node, List<Node>> downstream = new HashMap<>();
        for (Node node : nodes.values()) {
            // A set, so two inputs from the same source count once, matching the single downstream
            // entry for it.
            Set<Node> feeds = new LinkedHashSet<>();
            for (InputPort in : node.getInputs().values()) {
                Node src = in.isConnected() ? in.getSource().getOwnerNode() : null;
                // A source not in this graph is ignored, so its node may count as having no
                // upstream.
                if (src != null && nodes.get(src.getId()) == src) {
                    feeds.add(src);
                }
            }
            upstream.put(node, feeds);
            for (Node src : feeds) {
                downstream.computeIfAbsent(src, k -> new ArrayList<>()).add(node);
            }
        }

        Map<Node, Integer> pending = new HashMap<>();
        // FIFO seeded in insertion order; a later node joins in the order its last feeder is
        // placed.
        Deque<Node> ready = new ArrayDeque<>();
        for (Node node : nodes.values()) {
            pending.put(node, upstream.get(node).size());
            if (upstream.get(node).isEmpty()) ready.add(node);
        }
        List<Node> order = new ArrayList<>(nodes.size());
        while (!ready.isEmpty()) {
            Node node = ready.poll();
            order.add(node);
            for (Node next : downstream.getOrDefault(node, List.of())) {
                // Reaches zero exactly when the last feeder has been placed.
                if (pending.merge(next, -1, Integer::sum) == 0) ready.add(next);
            }
        }
        // Unplaced nodes are those on a cycle or fed from one. With A→B→A and B→C, all three are
        // listed.
        if (order.size() < nodes.size()) {
            List<String> left = new ArrayList<>();
            for (Node node : nodes.values()) {
                if (pending.get(node) > 0) left.add(node.getDisplayName() + "#" + node.getId());
            }
            throw new IllegalStateException("Graph has a cycle; unsorted nodes: " + left);
        }
        return order;
    }
}
