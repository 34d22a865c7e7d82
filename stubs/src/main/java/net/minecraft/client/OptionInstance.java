// Stand-in for Minecraft 1.21.1's net.minecraft.client.OptionInstance: only what Skyfront uses.
package net.minecraft.client;

/** One option's value (no widget, codec or value range here). */
public final class OptionInstance<T> {
    private final String caption;
    /**
     * Set directly within the package; the real class changes values through a set method that
     * checks them.
     */
    T value;

    OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    @Override
    public String toString() {
        return caption;
    }
}
