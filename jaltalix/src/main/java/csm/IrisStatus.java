package csm;

import net.irisshaders.iris.Iris;

/** Whether the Iris shader mod is present and has a shader pack switched on. */
public final class IrisStatus {
    private IrisStatus() {
    }

    public static boolean isIrisDetected() {
        return Iris.isLoaded();
    }

    public static boolean hasActiveShaderpack() {
        // isPackActive is asked only after isLoaded reports true.
        return Iris.isLoaded() && Iris.isPackActive();
    }
}
