/*
 * Base class for graph nodes whose ports and parameters come from reflection over the concrete
 * class's declared fields: @In fields become input ports, @Out fields output ports, and @Param
 * fields editable parameters. The constructor assigns an id from a static counter, takes the
 * display name from @NodeInfo or the class name, and builds the ports. Because subclass field
 * initializers run after that, readInputDefaults must be called after construction to capture
 * initial values as input defaults. Each frame GraphExecutor calls pullInputs to copy port values
 * into fields, then execute, then pushOutputs to copy output fields to ports. deepClone builds a
 * fresh instance and copies only parameter fields.
 */
package com.zalbetro.ngengine.graph;

import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Node {
    /**
     * Each constructor takes the current value and then increments it; setNextNodeId and
     * peekNextNodeId read or move it.
     */
    private static int nextNodeId = 1;

    private int id;
    private String displayName;

    /** 端口字段绑定：构建时缓存，避免每帧 getAnnotation() 反射开销 */
    private static final class PortFieldBinding {
        private final Field field;
        private final String portName;

        private PortFieldBinding(Field field, String portName) {
            this.field = field;
            this.portName = portName;
        }
    }

    /**
     * Keyed by port name in insertion order; two fields mapping to the same name leave one port in
     * the map but two bindings pointing at it.
     */
    private final Map<String, InputPort> inputs = new LinkedHashMap<>();
    private final Map<String, OutputPort> outputs = new LinkedHashMap<>();
    private final List<ParamField> paramFields = new ArrayList<>();

    /** 缓存的输入字段绑定 */
    private final List<PortFieldBinding> inputBindings = new ArrayList<>();
    /** 缓存的输出字段绑定 */
    private final List<PortFieldBinding> outputBindings = new ArrayList<>();

    // 节点编辑器中的位置
    private float editorX, editorY;

    // 运行状态
    private NodeStatus status = NodeStatus.IDLE;
    /**
     * Empty rather than null when there is no error; setError also maps null to "", so
     * GraphExecutor can compare it directly.
     */
    private String errorMessage = "";

    public static class ParamField {
        public final Field field;
        public final String name;
        public final float min, max;
        public final String fileType;   // 非空表示这是文件选择参数
        public final String[] choices;  // 非空表示下拉选择参数

        ParamField(Field field, String name, float min, float max, String fileType, String[] choices) {
            this.field = field;
            this.name = name;
            this.min = min;
            this.max = max;
            this.fileType = fileType;
            // An empty choices array is stored as null, so callers only need a null check to
            // detect a dropdown.
            this.choices = (choices != null && choices.length > 0) ? choices : null;
        }

        /** 是否为文件选择参数 */
        public boolean isFileSelect() {
            // An empty fileType counts as not a file parameter.
            return fileType != null && !fileType.isEmpty();
        }
    }

    protected Node() {
        // deepClone later overwrites this id with setId, but the counter has still advanced.
        this.id = nextNodeId++;

        NodeInfo info = getClass().getAnnotation(NodeInfo.class);
        this.displayName = (info != null) ? info.name() : getClass().getSimpleName();

        buildPorts();
    }

    private void buildPorts() {
        // Only fields declared on the runtime class itself are scanned; annotated fields in
        // intermediate superclasses get no ports.
        for (Field f : getClass().getDeclaredFields()) {
            // Made accessible once here so private annotated fields can be read and written by
            // reflection every frame.
            f.setAccessible(true);

            In inAnn = f.getAnnotation(In.class);
            if (inAnn != null) {
                // An empty annotation value names the port after the field.
                String name = inAnn.value().isEmpty() ? f.getName() : inAnn.value();
                DataType dt = DataType.fromClass(f.getType());
                InputPort port = new InputPort(name, dt);
                port.setOwnerNode(this);
                // 读取字段初始值作为默认值
                try {
                    // Inside the base constructor the subclass field initializers have not run
                    // yet, so this reads 0/null; readInputDefaults (Graph.addNode) reads them.
                    Object val = f.get(this);
                    if (val != null) port.setDefaultValue(val);
                } catch (IllegalAccessException ignored) {}
                inputs.put(name, port);
                inputBindings.add(new PortFieldBinding(f, name));
            }

            // A field carrying both @In and @Out gets an input and an output port and appears in
            // both binding lists.
            Out outAnn = f.getAnnotation(Out.class);
            if (outAnn != null) {
                String name = outAnn.value().isEmpty() ? f.getName() : outAnn.value();
                DataType dt = DataType.fromClass(f.getType());
                OutputPort port = new OutputPort(name, dt);
                port.setOwnerNode(this);
                outputs.put(name, port);
                outputBindings.add(new PortFieldBinding(f, name));
            }

            Param paramAnn = f.getAnnotation(Param.class);
            if (paramAnn != null) {
                String name = paramAnn.value().isEmpty() ? f.getName() : paramAnn.value();
                paramFields.add(new ParamField(f, name, paramAnn.min(), paramAnn.max(), paramAnn.fileType(), paramAnn.choices()));
            }
        }
    }

    /** Takes each input's default from its field, once the subclass initializers have run. */
    void readInputDefaults() {
        // Primitive fields box to non-null values, so an int field initialized to 5 gets default
        // 5; a reference field left null sets no default.
        for (PortFieldBinding binding : inputBindings) {
            try {
                Object val = binding.field.get(this);
                if (val != null) inputs.get(binding.portName).setDefaultValue(val);
            } catch (IllegalAccessException ignored) {}
        }
    }

    /**
     * Lifecycle hooks called by GraphExecutor; both are empty by default.
     */
    public void init(FrameContext ctx) {}

    // 必须实现的执行方法
    public abstract void execute(FrameContext ctx);

    public void destroy() {}

    // Getters
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { this.displayName = name; }

    public float getEditorX() { return editorX; }
    public float getEditorY() { return editorY; }
    public void setEditorPosition(float x, float y) { this.editorX = x; this.editorY = y; }

    public NodeStatus getStatus() { return status; }
    public void setStatus(NodeStatus status) { this.status = status; }
    public String getErrorMessage() { return errorMessage; }
    /**
     * Always sets status to ERROR along with the message.
     */
    public void setError(String msg) {
        this.status = NodeStatus.ERROR;
        this.errorMessage = msg != null ? msg : "";
    }

    /**
     * Return the node's live collections, not copies.
     */
    public Map<String, InputPort> getInputs() { return inputs; }
    public Map<String, OutputPort> getOutputs() { return outputs; }
    public List<ParamField> getParamFields() { return paramFields; }

    public InputPort getInput(String name)   { return inputs.get(name); }
    public OutputPort getOutput(String name) { return outputs.get(name); }

    /** 获取节点类别，默认从注解读取，子类可覆盖 */
    public String getCategory() {
        // Reads the annotation on each call.
        NodeInfo info = getClass().getAnnotation(NodeInfo.class);
        return (info != null) ? info.category() : "General";
    }

    /**
     * 将字段中的 @Out 值推送到对应的输出端口。
     */
    protected void pushOutputs() {
        // Copies each @Out field's current value, null included, to its port on every call.
        for (PortFieldBinding binding : outputBindings) {
            OutputPort port = outputs.get(binding.portName);
            if (port != null) {
                try {
                    port.set(binding.field.get(this));
                } catch (IllegalAccessException ignored) {}
            }
        }
    }

    /**
     * 从输入端口拉取值写入对应字段。
     */
    protected void pullInputs() {
        for (PortFieldBinding binding : inputBindings) {
            InputPort port = inputs.get(binding.portName);
            if (port != null) {
                try {
                    // A connected port overwrites the field; a null pull leaves the field with its
                    // previous value.
                    if (port.isConnected()) {
                        // 连线数据：覆盖字段
                        Object val = port.pull();
                        if (val != null) {
                            binding.field.set(this, val);
                        }
                    } else {
                        // 未连线：写入默认值；默认值为 null 时跳过基本类型字段
                        Object def = port.getDefaultValue();
                        // An unconnected port writes its default every frame, replacing whatever
                        // execute stored in the field. A null default clears reference fields but
                        // is skipped for primitives, since Field.set with null on a primitive
                        // field throws IllegalArgumentException, which is not caught here.
                        if (def != null || !binding.field.getType().isPrimitive()) {
                            binding.field.set(this, def);
                        }
                    }
                } catch (IllegalAccessException ignored) {}
            }
        }
    }

    /**
     * 深度克隆节点：创建同类型的新节点并复制 @Param 字段值。
     * 克隆体沿用原节点的 ID、名称和编辑器位置。
     */
    public Node deepClone() {
        try {
            // Requires a no-argument constructor; that constructor also takes a new id from the
            // counter before setId replaces it.
            Node clone = getClass().getDeclaredConstructor().newInstance();
            clone.setId(this.id);
            clone.setDisplayName(this.displayName);
            clone.setEditorPosition(editorX, editorY);

            // 复制所有 @Param 字段
            for (ParamField pf : paramFields) {
                Field srcField = pf.field;
                srcField.setAccessible(true);
                Object val = srcField.get(this);
                // 在克隆体中找到对应字段名
                Field dstField = clone.getClass().getDeclaredField(srcField.getName());
                dstField.setAccessible(true);
                dstField.set(clone, val);
            }
            return clone;
        } catch (Exception e) {
            // Any reflective failure, such as a missing no-argument constructor, is rethrown
            // unchecked with the class name.
            throw new RuntimeException("Failed to deep clone node: " + getClass().getName(), e);
        }
    }

    public static void setNextNodeId(int id) { nextNodeId = id; }
    public static int peekNextNodeId() { return nextNodeId; }
}
