// Stand-in for NeoForge 21.1's net.neoforged.neoforge.server.ServerLifecycleHooks: only what Skyfront uses.
package net.neoforged.neoforge.server;

import javax.annotation.Nullable;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** The server calls these as it starts and stops; they keep the current server and post the events. */
public class ServerLifecycleHooks {
    @Nullable
    private static volatile MinecraftServer currentServer;

    @Nullable
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /**
     * This stub only records the server, while NeoForge also posts ServerAboutToStartEvent here.
     */
    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
    }

    public static void handleServerStarted(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    public static void handleServerStopped(MinecraftServer server) {
        try {
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        } finally {
            currentServer = null;
            standin.Net.reset();
        }
    }
}
