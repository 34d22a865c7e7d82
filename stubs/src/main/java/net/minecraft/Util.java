// Stand-in for Minecraft 1.21.1's net.minecraft.Util: only what Skyfront uses.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Util {
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger(1);
    /**
     * A fixed thread pool in this stub; Minecraft's is a ForkJoinPool with the same size and
     * worker names.
     */
    private static final ExecutorService BACKGROUND_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 255)), r -> {
                Thread t = new Thread(r, "Worker-Main-" + WORKER_COUNT.getAndIncrement());
                t.setDaemon(true);
                return t;
            });

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND_EXECUTOR;
    }

    public static String makeDescriptionId(String type, @Nullable ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
}
