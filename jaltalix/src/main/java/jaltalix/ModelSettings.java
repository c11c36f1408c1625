package jaltalix;

/**
 * Plain mutable settings holder; every field starts at zero, false or an empty string, never null,
 * so readers need no null checks on the defaults.
 */
public final class ModelSettings {
    public int durationTicks = 0;
    /**
     * Scale and the per-axis scales start at 0, so an instance used without setting them describes
     * zero size.
     */
    public float scale = 0.0F;
    public boolean visible = false;
    public String name = "";
    public String label = "";
    public String texture = "";
    public String model = "";
    public String bone = "";
    public boolean mirrored = false;
    public boolean hidden = false;
    public String animation = "";
    public String layout = "";
    public String pipeline = "";
    public int priority = 0;
    public int layer = 0;
    public int frame = 0;
    public int loopCount = 0;
    public String event = "";
    public float offsetX = 0.0F;
    public float offsetY = 0.0F;
    public float offsetZ = 0.0F;
    public float rotationX = 0.0F;
    public float rotationY = 0.0F;
    public float rotationZ = 0.0F;
    public float pivotX = 0.0F;
    public float pivotY = 0.0F;
    public float pivotZ = 0.0F;
    public float scaleX = 0.0F;
    public float scaleY = 0.0F;
    public float scaleZ = 0.0F;
    /**
     * Alpha and colour channels also default to 0.
     */
    public float alpha = 0.0F;
    public float red = 0.0F;
    public float green = 0.0F;
    public float blue = 0.0F;
    public float speed = 0.0F;
    public float start = 0.0F;
    public float end = 0.0F;
    public float weight = 0.0F;
    public String tag = "";
    public float delay = 0.0F;
    public String group = "";
    public float fadeIn = 0.0F;
    public float fadeOut = 0.0F;
    public float minValue = 0.0F;
    public float maxValue = 0.0F;
    public String easing = "";
    public float originX = 0.0F;
    public float originY = 0.0F;
    public float originZ = 0.0F;
    public float sizeX = 0.0F;
    public float sizeY = 0.0F;
    public float sizeZ = 0.0F;
    public String shader = "";
    public float lightX = 0.0F;
    public float lightY = 0.0F;
    public float lightZ = 0.0F;
    public int lodLevel = 0;
    public int sortOrder = 0;
    public int maxParticles = 0;
    public int tintColor = 0;
    public int blendMode = 0;
    public String comment = "";
}
