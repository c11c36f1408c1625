package jaltalix;

/** Per-model rain settings; the rain effect is not drawn here, so it holds none yet. */
public final class RainSettings {
}
