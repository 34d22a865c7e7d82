// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.ClientTickEvent: only what Skyfront uses.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted by Minecraft.tick on the game bus, before and after the client tick. */
public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    public static class Pre extends ClientTickEvent {
        public Pre() {
        }
    }

    public static class Post extends ClientTickEvent {
        public Post() {
        }
    }
}
