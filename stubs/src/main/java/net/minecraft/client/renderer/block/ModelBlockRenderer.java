// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.block.ModelBlockRenderer: only what Skyfront uses.
package net.minecraft.client.renderer.block;

/** Block models carry no quads here, so tesselation writes nothing; the cache switch is kept. */
public class ModelBlockRenderer {
    private static final ThreadLocal<Boolean> CACHE = ThreadLocal.withInitial(() -> false);

    public static void enableCaching() {
        // Only this flag flips; no light cache exists.
        CACHE.set(true);
    }

    public static void clearCache() {
        CACHE.set(false);
    }
}
