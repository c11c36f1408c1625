package net.minecraft.client;

/**
 * Stand-in for Minecraft's client options: camera mode (third person from behind at start, so the
 * player shows), view bobbing, damage tilt and field of view.
 */
public class Options {
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<Double> damageTiltStrength = new OptionInstance<>(1.0);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    /**
     * Minecraft starts in first person; this stub starts behind.
     */
    private CameraType cameraType = CameraType.THIRD_PERSON_BACK;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    public OptionInstance<Double> damageTiltStrength() {
        return damageTiltStrength;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }
}
