package jaltalix;

import org.joml.Matrix4f;

/** Holder of the pieces a model is drawn from besides its own mesh. */
public final class ModelData {
    /**
     * Only holds nested types and is never instantiated.
     */
    private ModelData() {
    }

    /** A part drawn with its own transform (model space), named after the bone it follows. */
    public static final class ChildPart {
        public final ModelPart part;
        public final Matrix4f transform;
        public final String name;

        /**
         * The transform is kept as passed, not copied.
         */
        public ChildPart(ModelPart part, Matrix4f transform, String name) {
            this.part = part;
            this.transform = transform;
            this.name = name;
        }
    }
}
