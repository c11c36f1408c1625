package net.minecraft.client;

/** Stand-in for Minecraft's option value holder. */
public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    /**
     * Stores any value as given, while Minecraft's set validates it against the option's allowed
     * values and runs the option's change callback.
     */
    public void set(T value) {
        this.value = value;
    }
}
