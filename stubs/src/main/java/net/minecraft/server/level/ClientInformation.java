// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ClientInformation: only what Skyfront uses.
package net.minecraft.server.level;

/** The client's settings the server uses (the real record has chat and skin settings too). */
public record ClientInformation(String language, int viewDistance) {
}
