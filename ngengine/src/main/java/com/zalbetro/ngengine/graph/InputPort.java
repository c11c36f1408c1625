package com.zalbetro.ngengine.graph;

/**
 * A node's input: when linked it pulls the current value of its source output, otherwise it
 * gives its default value.
 */
public class InputPort {
    private final String name;
    private final DataType dataType;
    private Node ownerNode;
    private Object defaultValue;
    /**
     * Null while unlinked; isConnected and pull both depend only on this field.
     */
    private OutputPort source;

    public InputPort(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() { return name; }
    public DataType getDataType() { return dataType; }
    public Node getOwnerNode() { return ownerNode; }
    public void setOwnerNode(Node ownerNode) { this.ownerNode = ownerNode; }

    public Object getDefaultValue() { return defaultValue; }
    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }

    public OutputPort getSource() { return source; }
    /** Links this input to source (replacing an earlier link), or unlinks it with null. */
    void connect(OutputPort source) { this.source = source; }

    public boolean isConnected() { return source != null; }

    /**
     * A linked port returns whatever its source last held, which can be null; the default is used
     * only while unlinked.
     */
    public Object pull() {
        return source != null ? source.get() : defaultValue;
    }
}
