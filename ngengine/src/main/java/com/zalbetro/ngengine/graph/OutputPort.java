package com.zalbetro.ngengine.graph;

/** A node's output: holds the value the node last pushed, which linked inputs pull. */
public class OutputPort {
    private final String name;
    private final DataType dataType;
    private Node ownerNode;
    private Object value;

    public OutputPort(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() { return name; }
    public DataType getDataType() { return dataType; }
    public Node getOwnerNode() { return ownerNode; }
    public void setOwnerNode(Node ownerNode) { this.ownerNode = ownerNode; }

    /**
     * Stored as given, with no check against dataType; a null is kept and read back as null.
     */
    public void set(Object value) { this.value = value; }
    public Object get() { return value; }
}
